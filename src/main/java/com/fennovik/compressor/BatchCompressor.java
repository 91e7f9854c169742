/*
 * Copies a project tree into an output directory, optionally minifying each copied .js and .css
 * file in place with the YUI compressors, then concatenates KUI theme, plugin and core sources
 * into single files. main loads compress.ini, the constructor resolves every path and parses the
 * plugin dependency map, and then compressDir, compressThemes, compressPlugins and compressCore
 * run in that order. Plugin merging shares pluginStatus across recursive compressPlugin calls, so
 * each plugin's text is emitted once and after its dependencies. Every text read and write goes
 * through UTF-8.
 */
package com.fennovik.compressor;

import com.fennovik.tools.HtmlCompressor;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * 程序入口类，用于批量压缩工程 </br>
 * <ul>
 * 1.复制工程文件夹下所有文件到另一文件夹中(文件夹的路径存放在配置文件compress.ini中)。</br>
 * 2.对工程下的js文件进行压缩，并覆盖复制后的文件</br>
 * 3.对工程下的html文件不做压缩</br>
 * 4.对工程下的css文件进行压缩，并覆盖复制后的文件</br>
 * 5.图片只复制，不做处理</br>
 * 6.对KUI中的主题、插件(按依赖顺序)和核心js进行合并</br>
 * </ul>
 * 
 * 运行方法: <li>首先，找到并修改项目下的 compress.ini,配置相关参数(
 * 开关:compAll，是否压缩复制后的js和css文件，baseDir:工程目录，compDir:复制压缩后的目录，kuiBaseDir:KUI的目录
 * ，coreModules:kui的核心模块，kuiPluginDir：kui插件文件的目录，kuiPlugins:kui的插件以及所依赖的插件</br>
 * 然后运行BatchCompressor.main()进行压缩.</li>
 * 
 */
public class BatchCompressor {

	/**
	 * 配置文件中几乎所有的配置都将被用来取值
	 * 
	 * @param args
	 * @throws EvaluatorException
	 * @throws IOException
	 */
	public static void main(String[] args) throws EvaluatorException,
			IOException {

		// The config path is resolved against the working directory, so the tool must be started
		// from the folder that holds compress.ini.
		String currentDir = System.getProperty("user.dir");
		String ini = currentDir + File.separator + "compress.ini";
		System.out.println("加载配置文件" + ini);
		BatchCompressor bc = new BatchCompressor(ini);
		System.out.println("配置文件加载成功");
		String baseDir = bc.getBaseDir();
		String compDir = bc.getCompDir();
		// 复制工程目录到另一个文件夹中，compAll开启时对复制后的js和css文件进行压缩
		System.out.println("正在压缩工程目录" + baseDir + "到新的目录" + compDir);
		// Copying runs before the merges so that KUI directories configured under ${compDir}
		// already hold the copied (and possibly minified) files when they are concatenated.
		bc.compressDir(baseDir, compDir);
		bc.compressThemes();
		// 合并所有插件文件
		bc.compressPlugins();
		// 合并核心文件
		bc.compressCore();
		System.out.println("压缩完成");
	}

	/**
	 * 压缩插件的文件列表缓冲池主要为了是否已在列表中
	 * plugins
	 */
	private Map<String, Boolean> pluginStatus = new HashMap<String, Boolean>();
	/** 压缩主题的文件列表缓冲池 */
	private Map<String, Boolean> themeStatus = new HashMap<String, Boolean>();

	/** 开关 */
	private boolean compAll;
	private String baseDir;
	private String compDir;
	private String kuiBaseDir;
	private String kuiCoreDir;
	private String kuiPluginDir;
	private String kuiThemeDir;

	/**
	 * Output file names; the merged files are written into each theme directory, the plugin
	 * directory and the core directory respectively.
	 */
	private String coreCompName;
	private String pluginCompName;
	private String themeCompName;

	/** 核心js类库文件 */
	private String[] coreModules;
	/** 插件及其所依赖的插件 */
	private Map<String, String[]> kuiPlugins = new HashMap<String, String[]>();

	/**
	 * 根据配置文件的配置项初始化成员对象
	 * 
	 * @param configFilePath
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public BatchCompressor(String configFilePath) throws FileNotFoundException,
			IOException {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(configFilePath)) {
			prop.load(in);
		}
		// Boolean.valueOf yields true only for "true" in any letter case; a missing key or any
		// other value turns compression off.
		compAll = Boolean.valueOf((String) prop.get("compAll"));
		// baseDir, compDir and the kui* keys are required: a missing key passes null to new File
		// or to replace, which throws NullPointerException.
		baseDir = new File((String) prop.get("baseDir")).getAbsolutePath();
		compDir = new File((String) prop.get("compDir")).getAbsolutePath();
		// Placeholders are replaced literally, so kuiBaseDir may sit under ${compDir} and the
		// three KUI subdirectories under ${kuiBaseDir}; kuiBaseDir must therefore be resolved
		// before them.
		kuiBaseDir = new File(((String) prop.get("kuiBaseDir")).replace("${compDir}", compDir))
				.getAbsolutePath();
		kuiCoreDir = new File(((String) prop.get("kuiCoreDir")).replace("${kuiBaseDir}", kuiBaseDir))
				.getAbsolutePath();
		kuiPluginDir = new File(((String) prop.get("kuiPluginDir")).replace(
				"${kuiBaseDir}", kuiBaseDir)).getAbsolutePath();
		kuiThemeDir = new File(((String) prop.get("kuiThemeDir")).replace(
				"${kuiBaseDir}", kuiBaseDir)).getAbsolutePath();
		coreCompName = (String) prop.get("coreCompName");
		pluginCompName = (String) prop.get("pluginCompName");
		themeCompName = (String) prop.get("themeCompName");
		// Names are split on commas without trimming, so surrounding spaces become part of the
		// file names; the listed order is the concatenation order.
		coreModules = ((String) prop.get("coreModules")).split(",");
		// 解析插件属性值：插件名,依赖插件名&依赖插件名;插件名,...
		// eg: kuiPlugins=slider,effect&mouse;datatable
		String[] plugins = ((String) prop.get("kuiPlugins")).split(";");
		String[] plugin = null;
		Map<String, String[]> pluginMap = new HashMap<String, String[]>();
		for (int i = 0, l = plugins.length; i < l; i++) {
			// Example: "slider,effect&mouse;datatable" yields slider -> [effect, mouse] and
			// datatable -> []; text after a second comma is ignored and a repeated plugin name
			// keeps its last entry.
			plugin = plugins[i].split(",");
			pluginMap.put(plugin[0], 1 < plugin.length ? plugin[1].split("&")
					: new String[] {});
		}
		kuiPlugins = pluginMap;
	}

	/**
	 * 合并kui核心类库文件
	 * 
	 * @throws IOException
	 */
	public void compressCore() throws IOException {
		String dir = this.getKuiCoreDir();
		File sModule = null;
		String fileName = null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0, l = coreModules.length; i < l; i++) {
			fileName = coreModules[i];
			sModule = new File(dir + File.separator + fileName);
			// Missing entries, directories and names not ending in .js are skipped silently, yet
			// the output file is still written, possibly empty.
			if (sModule.exists() && sModule.isFile()
					&& fileName.endsWith(".js")) {
				buffer.append(getFileStr(sModule.getAbsolutePath()));
			}
		}
		buildFile(buffer.toString(), dir + File.separator + getCoreCompName());
	}

	/**
	 * 合并指定插件以及所依赖插件的内容
	 * 
	 * @param name
	 * @return 合并后的内容，已合并过的插件返回空串
	 * @throws IOException
	 */
	public String compressPlugin(String name) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Dependencies may themselves be absent from kuiPlugins; they are still merged, with no
		// dependencies of their own.
		String[] depends = this.kuiPlugins.get(name);
		// 未在kuiPlugins中列出的插件没有依赖
		if (null == depends)
			depends = new String[] {};
		String pluginDir = getKuiPluginDir();
		File file = new File(pluginDir + File.separator + "jquery." + name
				+ ".js");
		// 现有的文件列表中已存在，则不重复添加
		if (null != this.pluginStatus.get(name)) {
			return "";
		}

		// 依赖的插件先于本插件输出
		for (int i = 0, l = depends.length; i < l; i++) {
			// Depth-first: for slider -> [effect, mouse] the output is effect (after its own
			// dependencies), then mouse, then slider. Dependencies must not form a cycle, because
			// a name is marked only after its dependencies return, so a cycle keeps recursing
			// until the stack overflows.
			buffer.append(this.compressPlugin(depends[i]));
			this.pluginStatus.put(depends[i], true);
		}
		this.pluginStatus.put(name, true);
		// The file is expected as jquery.<name>.js; if it is missing the plugin adds nothing but
		// stays marked as done.
		buffer.append(file.exists() ? getFileStr(file) : "");

		return buffer.toString();
	}

	public void compressPlugins() throws IOException {
		String key = null;
		StringBuffer buffer = new StringBuffer();
		// HashMap iteration order is unspecified, so only dependency-before-dependent order is
		// fixed. pluginStatus is never cleared, so a second call on the same instance writes an
		// empty file.
		Iterator<String> itor = this.kuiPlugins.keySet().iterator();
		while (itor.hasNext()) {
			key = itor.next();
			buffer.append(this.compressPlugin(key));
		}

		buildFile(buffer.toString(), getKuiPluginDir() + File.separator
				+ getPluginCompName());
	}

	public void compressThemes() throws IOException {
		// listFiles returns null when the theme directory is missing, making the loop throw
		// NullPointerException; each direct subdirectory is treated as one theme.
		File[] kuiThemes = new File(getKuiThemeDir()).listFiles();
		File sTheme = null;
		for (int i = 0, l = kuiThemes.length; i < l; i++) {
			sTheme = kuiThemes[i];
			if (sTheme.isDirectory())
				compressTheme(sTheme.getAbsolutePath());
		}
	}

	/**
	 * 合并指定目录下的所有css文件到主题输出文件中
	 * 
	 * @param dir
	 * @throws IOException
	 */
	public void compressTheme(String dir) throws IOException {
		File[] files = new File(dir).listFiles();
		File sFile = null;
		String fileName = null;
		StringBuffer buffer = new StringBuffer();
		String outputFileName = dir + File.separator + getThemeCompName();

		// 如果输出文件存在，则删除
		File outputFile = new File(outputFileName);
		// The listing above was taken before this delete, so it may still contain the old merged
		// file; once deleted, isFile() is false for it and it is not appended to the new output.
		if (outputFile.exists())
			outputFile.delete();
		// 合并每个css文件到输出文件中
		for (int i = 0, l = files.length; i < l; i++) {
			sFile = files[i];
			fileName = sFile.getName();

			if (sFile.isFile() && fileName.endsWith(".css")) {
				buffer.append(getFileStr(sFile));
			}
		}

		buildFile(buffer.toString(), outputFileName);
	}

	private void compressFile(String dir, File file) throws IOException {
		String destFileName = file.getAbsolutePath();
		if (destFileName.endsWith(".js")) {
			// Input and output are the same path, so the copy is replaced by its minified form;
			// local JavaScript names are shortened.
			compressOneJS(destFileName, destFileName, true);
		} else if (destFileName.endsWith(".css")) {
			compressOneCSS(destFileName, destFileName);
		} else if (destFileName.endsWith(".html")) {
		}
	}

	/**
	 * 复制指定目录到指定的目录下(文件夹结构不变)，compAll开启时压缩复制后的js和css文件
	 * 
	 * @param dirPath
	 * @param destPath
	 * @throws IOException
	 */
	public void compressDir(String dirPath, String destPath) throws IOException {
		File dir = new File(dirPath);
		File destDir = new File(destPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		// listFiles returns null when dirPath is not a readable directory, and the loop then
		// throws NullPointerException.
		File[] files = dir.listFiles();
		File sFile = null;
		String sFileName = null;
		File fDest = null;
		for (int i = 0, l = files.length; i < l; i++) {
			sFile = files[i];
			sFileName = sFile.getName();
			fDest = new File(destPath + File.separator + sFileName);
			if (!sFile.isDirectory()) {
				if (fDest.exists())
					fDest.delete();
				this.fileCopy(sFile.getAbsolutePath(), fDest.getAbsolutePath());
				// 是否压缩指定目录下的文件
				if (this.getCompAll())
					compressFile(destPath, fDest);
			} else {
				if (!fDest.exists())
					fDest.mkdirs();
				// Recursion mirrors the folder structure. compDir must lie outside baseDir, since
				// the copy directory created above would otherwise be listed and copied into
				// itself.
				compressDir(sFile.getAbsolutePath(), fDest.getAbsolutePath());
			}
		}
	}

	/**
	 * 文件拷贝
	 * 
	 * @throws IOException
	 */
	public void fileCopy(String src, String dest) throws IOException {
		try (FileChannel in = new FileInputStream(src).getChannel();// 得到对应的文件通道
				FileChannel out = new FileOutputStream(dest).getChannel()) {
			// Bytes are copied without decoding, which keeps images and other binary files
			// unchanged.
			in.transferTo(0, in.size(), out);// 连接两个通道，并且从in通道读取，然后写入out通道
		}
	}

	/**
	 * 输出文件
	 * 
	 * @param fileStr
	 * @param outputFileName
	 * @throws IOException
	 */
	private void buildFile(String fileStr, String outputFileName)
			throws IOException {
		// FileOutputStream creates or truncates the file; its parent directory must already exist.
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(new File(outputFileName)), "utf-8");
		writer.write(fileStr);
		writer.close();
	}

	/**
	 * 读取指定文件的内容
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private String getFileStr(File file) throws IOException {
		return getFileStr(file.getAbsolutePath());
	}

	/**
	 * 根据文件路径读取文件
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	private String getFileStr(String filePath) throws IOException {
		StringBuilder builder = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(
				new File(filePath)), "utf-8");
		char[] c = new char[1024];
		int outLen = -1;
		// outLen is the number of characters actually read, so only that prefix of the 1024-char
		// buffer is appended.
		while (-1 != (outLen = reader.read(c))) {
			builder.append(new String(c, 0, outLen));
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * 压缩js文件
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @param munge
	 * @throws EvaluatorException
	 * @throws IOException
	 */
	public void compressOneJS(String inputFileName, String outputFileName,
			boolean munge) throws EvaluatorException, IOException {
		Reader in = new InputStreamReader(new FileInputStream(inputFileName),
				"UTF-8");
		// The constructor parses the whole input, so the reader can be closed before compress and
		// the output may overwrite the same path.
		JavaScriptCompressor compressor = new JavaScriptCompressor(in,
				new ErrorReporter() {
					public void warning(String message, String sourceName,
							int line, String lineSource, int lineOffset) {
						// A negative line means the reporter has no position; only the message is
						// printed.
						if (line < 0) {
							System.err.println("\n[WARNING] " + message);
						} else {
							System.err.println("\n[WARNING] " + line + ':'
									+ lineOffset + ':' + message);
						}
					}

					public void error(String message, String sourceName,
							int line, String lineSource, int lineOffset) {
						// java.lang.Error is thrown rather than an IOException, so one syntax
						// error stops the whole batch run.
						if (line < 0) {
							throw new Error("\n[ERROR] " + message
									+ " 出错文件是: " + inputFileName);
						} else {
							throw new Error("\n[ERROR] " + "文件"
									+ inputFileName + "第" + line + "行出错:"
									+ message);
						}
					}

					public EvaluatorException runtimeError(String message,
							String sourceName, int line, String lineSource,
							int lineOffset) {
						// error always throws here, so this return is not reached.
						error(message, sourceName, line, lineSource, lineOffset);
						return new EvaluatorException(message);
					}
				});
		in.close();
		in = null;
		Writer out = new OutputStreamWriter(
				new FileOutputStream(outputFileName), "UTF-8");

		boolean preserveAllSemiColons = false;
		boolean disableOptimizations = false;
		boolean verbose = false;
		// -1 disables inserted line breaks, giving single-line output.
		int linebreakpos = -1;

		System.out.println("compress " + inputFileName);

		compressor.compress(out, linebreakpos, munge, verbose,
				preserveAllSemiColons, disableOptimizations);
		out.close();
	}

	/**
	 * 压缩html文件
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @throws IOException
	 */
	public void compressOneHtml(String inputFileName, String outputFileName)
			throws IOException {
		System.out.println("compress " + inputFileName);
		// The input is read fully before the output stream opens, so input and output may be the
		// same file.
		buildFile(HtmlCompressor.compress(getFileStr(inputFileName)),
				outputFileName);
	}

	/**
	 * 压缩CSS文件
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @throws IOException
	 */
	public void compressOneCSS(String inputFileName, String outputFileName)
			throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(inputFileName),
				"UTF-8");
		// CssCompressor reads the whole input in its constructor, which allows closing the reader
		// early and writing back to the same path.
		CssCompressor compressor = new CssCompressor(in);
		in.close();
		in = null;
		Writer out = new OutputStreamWriter(
				new FileOutputStream(outputFileName), "UTF-8");
		int linebreakpos = -1;

		System.out.println("compress " + inputFileName);

		compressor.compress(out, linebreakpos);
		out.close();
	}

	// getter 方法
	public boolean getCompAll() {
		return compAll;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public String getCompDir() {
		return compDir;
	}

	public String getKuiBaseDir() {
		return kuiBaseDir;
	}

	public String getKuiCoreDir() {
		return kuiCoreDir;
	}

	public String getKuiPluginDir() {
		return kuiPluginDir;
	}

	public String getKuiThemeDir() {
		return kuiThemeDir;
	}

	public String getCoreCompName() {
		return coreCompName;
	}

	public String getPluginCompName() {
		return pluginCompName;
	}

	public String getThemeCompName() {
		return themeCompName;
	}

	public String[] getCoreModules() {
		return coreModules;
	}

	public Map<String, String[]> getKuiPlugins() {
		// Returns the live map, so changes made through it affect compressPlugin and
		// compressPlugins.
		return kuiPlugins;
	}
}
