jQuery.fn.effect = function () {
	return this;
};
