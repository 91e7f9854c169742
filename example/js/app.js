// 页面脚本
function greet(name) {
	var message = "Hello, " + name;
	document.getElementById("greeting").innerHTML = message;
	return message;
}
greet("KUI");
