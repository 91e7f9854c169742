jQuery.fn.mouse = function () {
	return this;
};
