/*
 * Minifies an HTML string by handing all the work to a new htmlcompressor library compressor.
 */
package com.fennovik.tools;

/**
 * html压缩工具，去掉注释和多余的空白，具体工作交给htmlcompressor类库
 */
public class HtmlCompressor {

	/**
	 * 压缩html内容
	 * 
	 * @param html
	 * @return 压缩后的html
	 */
	public static String compress(String html) {
		return new com.googlecode.htmlcompressor.compressor.HtmlCompressor()
				.compress(html);
	}
}
