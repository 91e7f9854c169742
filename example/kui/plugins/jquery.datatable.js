jQuery.fn.datatable = function () {
	return this;
};
