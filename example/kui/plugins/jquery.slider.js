jQuery.fn.slider = function () {
	return this;
};
