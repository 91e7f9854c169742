/*
 * Tests for BatchCompressor that drive it through a compress.ini written into a JUnit temporary
 * folder, with compDir pointing at an "out" subfolder. Most tests build the compressor with
 * compressor(), write small input files under the configured kui directories, run one stage, and
 * read back the merged or compressed output. One test runs main on the shipped example tree and
 * checks the results in target/compressed. Assertions on minified JavaScript use regular
 * expressions, because the minifier chooses its own short names for local variables.
 */
package com.fennovik.compressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchCompressorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Relative to the working directory, matching baseDir=example in the generated ini.
	 */
	private final File example = new File("example");

	/** 以临时目录为compDir写配置文件，extra中的配置项覆盖前面的同名项 */
	private BatchCompressor compressor(String extra) throws IOException {
		File ini = new File(tmp.getRoot(), "compress.ini");
		// The coreModules list names missing.js and notes.txt so that tests cover an absent module
		// and a non-JS entry. In kuiPlugins, each ';'-separated item gives a plugin, a comma, then
		// its dependencies joined by '&'; ghost is never written as a file.
		write(ini, "baseDir=example\ncompDir=" + out() + "\nkuiBaseDir=${compDir}/kui\n"
				+ "kuiCoreDir=${kuiBaseDir}/core\nkuiPluginDir=${kuiBaseDir}/plugins\n"
				+ "kuiThemeDir=${kuiBaseDir}/themes\ncoreCompName=core.all.js\n"
				+ "pluginCompName=plugins.all.js\nthemeCompName=theme.all.css\n"
				+ "coreModules=b.js,missing.js,a.js,notes.txt\n"
				+ "kuiPlugins=slider,effect&mouse;datatable,mouse&ghost\n" + extra);
		return new BatchCompressor(ini.getPath());
	}

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	private static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void mainCompressesShippedExampleAndMergesKui() throws Exception {
		// With no arguments, the results are expected under target/compressed, which the
		// assertions below read.
		BatchCompressor.main(new String[0]);
		File comp = new File("target/compressed");
		// \w accepts any one-letter name the minifier gives the parameter, and [^\n]* accepts
		// whatever body follows.
		assertTrue(read(new File(comp, "js/app.js")).matches("function greet\\(\\w\\)\\{var \\w=[^\n]*"));
		assertEquals("body{margin:0;color:#fff}", read(new File(comp, "css/style.css")));
		assertEquals("var kui={version:\"1.0\"};kui.byId=function(a){return document.getElementById(a)};",
				read(new File(comp, "kui/core/kui.all.js")));
		String plugins = read(new File(comp, "kui/plugins/kui.plugins.js"));
		// Both dependencies of slider, effect and mouse, must appear before it in the merged
		// plugin file.
		assertTrue(plugins.indexOf(".effect=") < plugins.indexOf(".slider="));
		assertTrue(plugins.indexOf(".mouse=") < plugins.indexOf(".slider="));
		assertTrue(plugins.contains(".datatable="));
		assertEquals(".kui-panel{border:1px solid #ccc}.kui-button{padding:2px 4px}",
				read(new File(comp, "kui/themes/default/theme.all.css")));
	}

	@Test
	public void settingsResolvePlaceholdersToAbsolutePaths() throws Exception {
		BatchCompressor bc = compressor("compDir=target/settings\n");
		assertEquals(new File("target/settings/kui/core").getAbsolutePath(), bc.getKuiCoreDir());
	}

	@Test
	public void copyWithoutCompAllKeepsTreeByteForByte() throws Exception {
		BatchCompressor bc = compressor("");
		// Counting open descriptors before and after the copy shows that it leaves no streams
		// open.
		long open = openFiles();
		bc.compressDir(example.getPath(), out().getPath());
		assertEquals("拷贝后不应留下打开的文件", open, openFiles());
		assertSameTree(example, out());
	}

	private static long openFiles() {
		// The cast only succeeds on JVMs whose operating-system bean implements the Unix
		// interface.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getOpenFileDescriptorCount();
	}

	private static void assertSameTree(File src, File dest) throws IOException {
		String[] names = src.list();
		// Equal entry counts at each level mean an extra file in dest also fails.
		assertEquals(names.length, dest.list().length);
		for (String name : names) {
			File s = new File(src, name);
			if (s.isDirectory())
				assertSameTree(s, new File(dest, name));
			else
				assertArrayEquals(name, Files.readAllBytes(s.toPath()),
						Files.readAllBytes(new File(dest, name).toPath()));
		}
	}

	@Test
	public void compAllCompressesCopiedJsAndCssOnly() throws Exception {
		File src = tmp.newFolder("src");
		String js = "function add(first, second) {\n\tvar total = first + second;\n\treturn total;\n}\n";
		String html = "<html>\n  <!-- c -->\n</html>\n";
		write(new File(src, "sub/a.js"), js);
		write(new File(src, "b.css"), "p {\n\tcolor: #ffffff;\n}\n");
		write(new File(src, "c.html"), html);
		write(new File(src, "d.txt"), "var  x ;");
		// With compAll=true, the copy also compresses JS and CSS files as it goes.
		compressor("compAll=true\n").compressDir(src.getPath(), out().getPath());
		assertTrue(read(new File(out(), "sub/a.js")).matches("function add\\(\\w,\\w\\)\\{var \\w=\\w\\+\\w;return \\w\\};"));
		assertEquals("p{color:#fff}", read(new File(out(), "b.css")));
		// HTML and text files are copied unchanged, even though they contain collapsible
		// whitespace.
		assertEquals(html, read(new File(out(), "c.html")));
		assertEquals("var  x ;", read(new File(out(), "d.txt")));
		// The source file must keep its original content; only the copy is compressed.
		assertEquals(js, read(new File(src, "sub/a.js")));
	}

	@Test
	public void themesMergeOwnCssOnceAndLeaveOtherFilesOut() throws Exception {
		BatchCompressor bc = compressor("");
		File themes = new File(bc.getKuiThemeDir());
		write(new File(themes, "blue/a.css"), "A{}");
		write(new File(themes, "blue/b.css"), "B{}");
		write(new File(themes, "blue/readme.txt"), "T");
		write(new File(themes, "red/r.css"), "R{}");
		// Running twice checks that an earlier theme.all.css is not merged back into itself, which
		// would give "A{}B{}A{}B{}".
		bc.compressThemes();
		bc.compressThemes();
		String blue = read(new File(themes, "blue/theme.all.css"));
		// The order of files within one theme directory is not fixed, so either order passes.
		assertTrue(blue.equals("A{}B{}") || blue.equals("B{}A{}"));
		assertEquals("R{}", read(new File(themes, "red/theme.all.css")));
	}

	@Test
	public void pluginsPutDependenciesFirstEachOnce() throws Exception {
		BatchCompressor bc = compressor("");
		for (String name : new String[] { "effect", "mouse", "slider", "datatable" })
			write(new File(bc.getKuiPluginDir(), "jquery." + name + ".js"), name.substring(0, 1).toUpperCase());
		bc.compressPlugins();
		String merged = read(new File(bc.getKuiPluginDir(), "plugins.all.js"));
		// Length 4 means each plugin appears once, even though mouse is shared by two plugins, and
		// the missing ghost adds nothing.
		assertEquals(4, merged.length());
		for (String c : new String[] { "E", "M", "S", "D" })
			assertEquals(merged.indexOf(c), merged.lastIndexOf(c));
		assertTrue(merged.indexOf('E') < merged.indexOf('S'));
		assertTrue(merged.indexOf('M') < merged.indexOf('S'));
		assertTrue(merged.indexOf('M') < merged.indexOf('D'));
	}

	@Test
	public void coreMergesConfiguredJsModulesInOrder() throws Exception {
		BatchCompressor bc = compressor("");
		write(new File(bc.getKuiCoreDir(), "a.js"), "A");
		write(new File(bc.getKuiCoreDir(), "b.js"), "B");
		write(new File(bc.getKuiCoreDir(), "notes.txt"), "T");
		bc.compressCore();
		// "BA" follows the coreModules order b.js then a.js, skipping missing.js and the .txt
		// entry.
		assertEquals("BA", read(new File(bc.getKuiCoreDir(), "core.all.js")));
	}

	@Test
	public void htmlLosesCommentsAndWhiteSpaceRuns() throws Exception {
		File html = tmp.newFile("a.html");
		write(html, "<html>\n  <!-- note -->\n  <body>   <p>Hi   there</p>\n</body>\n</html>\n");
		File dest = new File(tmp.getRoot(), "b.html");
		compressor("").compressOneHtml(html.getPath(), dest.getPath());
		// The comment disappears and each whitespace run, including newlines, becomes a single
		// space.
		assertEquals("<html> <body> <p>Hi there</p> </body> </html>", read(dest));
	}

	@Test
	public void jsSyntaxErrorNamesFileAndLine() throws Exception {
		File js = tmp.newFile("bad.js");
		write(js, "var a = 1;\nvar b = ;\n");
		try {
			// Source and destination are the same path, so a failure must happen before the file
			// is overwritten.
			compressor("").compressOneJS(js.getPath(), js.getPath(), true);
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage(), e.getMessage().contains(js.getPath() + "第2行"));
		}
	}
}
