kui.byId = function (id) {
	return document.getElementById(id);
};
