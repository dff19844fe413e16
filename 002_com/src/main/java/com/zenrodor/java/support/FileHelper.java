/*
 * Gives static helpers for temporary file paths, file creation and deletion, human-readable sizes,
 * and sorting file names into display label keys, icon names and type names. Classification runs
 * through many isX predicates: most ask the shared MimeResolver in resolver for a MIME type and
 * fall back to a regex on the lower-cased extension, while some use only one of the two. resolver
 * and Platform2.environment are dereferenced without null checks, so both must be assigned before
 * use. In getMimeLabel and getMimeTypeIcon the order of the checks decides which category wins
 * when several match.
 */
package com.zenrodor.java.support;

import com.zenrodor.java.logging.Logger;

import de.greenrobot.common.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileHelper {
	/**
	 * Shared, publicly assignable MIME strategy; getMimeType and checkFileType dereference it
	 * directly, so every MIME-based predicate throws NullPointerException until it is set.
	 */
	public static MimeResolver resolver;

	/**
	 * Builds temp directory, current epoch milliseconds and fileName as three path segments, e.g.
	 * temp dir /tmp at millisecond 5000 with a.txt gives /tmp/5000/a.txt. Only the path is built;
	 * nothing is created on disk, and two calls in the same millisecond with the same name return
	 * the same path.
	 */
	public static String getTempFilePath(String fileName){
		return Platform2.getTempDirectory() + File.separator + new Date().getTime() + File.separator + fileName;
	}

	/**
	 * Same layout as getTempFilePath, but the last segment is fileName's String hash, so the
	 * extension is dropped and the segment may be negative, e.g. /tmp/5000/-12345; a null fileName
	 * throws.
	 */
	public static String getTempFileHashPath(String fileName) {
		return Platform2.getTempDirectory() + File.separator + new Date().getTime() + File.separator + fileName.hashCode();
	}

	/**
	 * Pure delegation to resolver; what counts as a match is decided by the MimeResolver
	 * implementation.
	 */
	public static boolean checkFileType(File sourceFile, String fileExtension, String fileMimeType) {
		return resolver.checkFileType(sourceFile, fileExtension, fileMimeType);
	}

	/**
	 * Copies the file at path into a new per-millisecond temp directory under its own name and
	 * returns the new path. createFile runs first so the parent directories exist and any stale
	 * file is removed; the copy is attempted whatever createFile returns, and an IOException from
	 * the copy propagates to the caller.
	 */
	public static String copyToTempFile(String path) throws IOException {
		final File srcFile = new File(path);
		final String dstFilePath = getTempFilePath(srcFile.getName());
		File dstFile = new File(dstFilePath);
		FileHelper.createFile(dstFile);
		FileUtils.copyFile(srcFile.getPath(), dstFilePath);
		return dstFilePath;
	}

	public static boolean deleteFile(String path){
		// A null or empty path means nothing to delete and counts as success.
		if(path == null || path.length() <= 0 || path.equals("")) {
			return true;
		}

		File file = new File(path);
		// Goes through deleteFileAndParentIfEmpty, so the directory holding the file may be
		// removed as well.
		return deleteFileAndParentIfEmpty(file);
	}

	/**
	 * Deletes file and, when its parent directory holds nothing but this file, deletes the whole
	 * parent instead, which tidies the one-file directories getTempFilePath lays out: deleting
	 * /tmp/5000/a.txt also removes /tmp/5000. In the parent case the result is
	 * deleteRecursively's; otherwise it is false only when the file exists and cannot be deleted,
	 * and a missing file counts as success.
	 */
	public static boolean deleteFileAndParentIfEmpty(File file){
		if (file == null){
		 	return true;
		}

		File parent = file.getParentFile();
		if (parent != null && parent.exists()) {
			File[] content = parent.listFiles();

			// listFiles builds each child from the parent's path, which came from file itself, so
			// a sole entry that is this file compares equal to it.
			if (content == null || content.length == 0 || (content.length == 1 && content[0].equals(file))) {
				return deleteRecursively(parent);
			}
		}

		// Reached when the parent still holds other entries or is absent, so only the file itself
		// is removed.
		if (file.exists() && !file.delete()){
			return false;
		}

		return true;
	}


	/**
	 * Deletes depth-first: children go before their directory because File.delete fails on a
	 * non-empty directory. Results for children are not collected; the return value reports only
	 * whether file itself was removed, so it is false if any child survived. A null or missing
	 * file counts as success.
	 */
	public static boolean deleteRecursively(File file) {
		if(file == null || !file.exists()) {
			return true;
		}
		
		// listFiles returns null when the directory cannot be listed; then only the final delete
		// is tried.
		if (file.isDirectory() && file.listFiles() != null) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}

		return file.delete();
	}

	/**
	 * Leaves an empty file at the given path, replacing an existing one and creating missing
	 * parent directories. Returns false for null, for a failed delete or mkdirs, or when
	 * createNewFile throws, in which case the exception is logged; otherwise it returns
	 * createNewFile's own result.
	 */
	public static boolean createFile(File file) {
		if (file == null) {
			return false;
		}

		// delete file, if already existing
		if (file.exists()) {
			// A non-empty directory at this path cannot be deleted, so the method stops with
			// false.
			if (!file.delete()) {
				return false;
			}
		}

		// create parent directories
		if (!file.getParentFile().exists()) {
			// mkdirs creates every missing level and returns false if any level could not be
			// created.
			if (!file.getParentFile().mkdirs()) {
				return false;
			}
		}

		// create file
		try {
			// Returns false if a file appeared at this path since the delete above.
			return file.createNewFile();
		} 
		catch (IOException ex) {
			// Both exception types are logged under the same tag and mapped to false, so callers
			// see only the boolean.
			Logger.getCommon().errorWithThrowable("file-helper create-new-file", ex);
			return false;
		} 
		catch(SecurityException ex) {
			Logger.getCommon().errorWithThrowable("file-helper create-new-file", ex);
			return false;
		}
	}

	/**
	 * Turns a byte count into text with a 1024-based unit and two decimals, e.g. 1536 gives 1.50
	 * KB, using the decimal separator of the default locale.
	 */
	public static String formatFileSize(long size) {

		// single plural edge case
		if (size == 1) {
			// Exactly one gets the singular unit; zero and negative counts fall through to the
			// Bytes branch, e.g. 0 gives 0 Bytes.
			return size + " Byte";
		}

		// bytes
		if (size < 1024l) {
			return size + " Bytes";
		}

		// exp is the truncated base-1024 logarithm, e.g. 1536 gives about 1.06, so exp is 1 and
		// the unit is K; since Long.MAX_VALUE is below 1024 to the 7th, exp stays between 1 and 6
		// and always indexes one of the six letters.
		int exp = (int)(Math.log(size) / Math.log(1024));
		char unit = "KMGTPE".charAt(exp - 1);

		return String.format(Locale.getDefault(), "%.2f %sB", size / Math.pow(1024, exp), unit);
	}

	public static String getFileExtension(String filename) {
		// Takes the text after the last dot, lower-cased with Locale.ENGLISH so the result does
		// not depend on the default locale. i > 0 means a leading dot as in .profile gives no
		// extension; a.tar.gz gives gz and name. gives an empty string. A null filename throws.
		int i = filename.lastIndexOf(".");
		if(i > 0) {
			return filename.substring(i + 1, filename.length()).toLowerCase(Locale.ENGLISH);
		}
		else {
			return "";
		}
	}

	/**
	 * Returns label keys by testing predicates in a fixed order, each of which may ask the
	 * resolver again, and stops at the first match. Order decides overlaps: a .pdb name matches
	 * isDatabase before isBook and gets LAB_Unknown rather than LAB_Books; a text/html type is
	 * caught by isHtml before the broader isText, while text/css reaches isText first and gets
	 * LAB_Text. A null name fails every test and yields LAB_Unknown.
	 */
	public static String getMimeLabel(String fileName) {

		if (isWord(fileName)) {
			return "LAB_MsWord";
		} else if (isExcel(fileName)) {
			return "LAB_MsExcel";
		} else if (isPowerPoint(fileName)) {
			return "LAB_MsPowerPoint";
		} else if (isOneNote(fileName)) {
			return "LAB_MsOneNote";
		} else if (isOutlook(fileName)) {
			return "LAB_MsOutlook";
		} else if (isAccess(fileName)) {
			return "LAB_Unknown";
		} else if (isArchive(fileName)) {
			return "LAB_Archives";
		} else if (isPdf(fileName)) {
			return "LAB_PDF";
		} else if (isHtml(fileName)) {
			return "LAB_Unknown";
		} else if (isRtf(fileName)) {
			return "LAB_Text";
		} else if (isText(fileName)) {
			return "LAB_Text";
		} else if (isMp3(fileName)) {
			return "LAB_Audio";
		} else if (isJpeg(fileName)) {
			return "LAB_Images";
		} else if (isPng(fileName)) {
			return "LAB_Images";
		} else if (isCss(fileName)) {
			return "LAB_Unknown";
		} else if (isJavaScript(fileName)) {
			return "LAB_Unknown";
		} else if (isJava(fileName)) {
			return "LAB_Java";
		} else if (isAudio(fileName)) {
			return "LAB_Audio";
		} else if (isImage(fileName)) {
			return "LAB_Images";
		} else if (isWav(fileName)) {
			return "LAB_Audio";
		} else if (isPhotoshop(fileName)) {
			return "LAB_Unknown";
		} else if (isIllustrator(fileName)) {
			return "LAB_Unknown";
		} else if (isInDesign(fileName)) {
			return "LAB_Unknown";
		} else if (isDatabase(fileName)) {
			return "LAB_Unknown";
		} else if (isKeynote(fileName)) {
			return "LAB_Unknown";
		} else if (isPages(fileName)) {
			return "LAB_Unknown";
		} else if (isNumbers(fileName)) {
			return "LAB_Unknown";
		} else if (isVector(fileName)) {
			return "LAB_Unknown";
		} else if (isCpp(fileName)) {
			return "LAB_Unknown";
		} else if (isCsharp(fileName)) {
			return "LAB_Csharp";
		} else if (isVideo(fileName)) {
			return "LAB_Video";
		} else if (isPython(fileName)) {
			return "LAB_Python";
		} else if (isPhp(fileName)) {
			return "LAB_Unknown";
		} else if (isScript(fileName)) {
			return "LAB_Unknown";
		} else if (isVisio(fileName)) {
			return "LAB_MsVisio";
		} else if (isExecutable(fileName)) {
			return "LAB_Unknown";
		} else if (isXml(fileName)) {
			return "LAB_Xml";
		} else if (isBook(fileName)) {
			return "LAB_Books";
		} else {
			return "LAB_Unknown";
		}
	}

	/**
	 * Same order as getMimeLabel but maps to icon names, with more distinct results: Access, HTML,
	 * CSS and the other LAB_Unknown categories each get their own icon. A null name yields
	 * ic_mimetype_zero.
	 */
	public static String getMimeTypeIcon(String fileName) {

		if (isWord(fileName)) {
			return "ic_mimetype_word";
		} else if (isExcel(fileName)) {
			return "ic_mimetype_excel";
		} else if (isPowerPoint(fileName)) {
			return "ic_mimetype_powerpoint";
		} else if (isOneNote(fileName)) {
			return "ic_mimetype_onenote";
		} else if (isOutlook(fileName)) {
			return "ic_mimetype_outlook";
		} else if (isAccess(fileName)) {
			return "ic_mimetype_access";
		} else if (isArchive(fileName)) {
			return "ic_mimetype_archive";
		} else if (isPdf(fileName)) {
			return "ic_mimetype_pdf";
		} else if (isHtml(fileName)) {
			return "ic_mimetype_html";
		} else if (isRtf(fileName)) {
			return "ic_mimetype_rtf";
		} else if (isText(fileName)) {
			return "ic_mimetype_text";
		} else if (isMp3(fileName)) {
			return "ic_mimetype_mp3";
		} else if (isJpeg(fileName)) {
			return "ic_mimetype_jpeg";
		} else if (isPng(fileName)) {
			return "ic_mimetype_png";
		} else if (isCss(fileName)) {
			return "ic_mimetype_css";
		} else if (isJavaScript(fileName)) {
			return "ic_mimetype_javascript";
		} else if (isJava(fileName)) {
			return "ic_mimetype_java";
		} else if (isAudio(fileName) && !isWav(fileName)) {
			return "ic_mimetype_audio";
		} else if (isImage(fileName)) {
			return "ic_mimetype_image";
		} else if (isWav(fileName)) {
			return "ic_mimetype_wav";
		} else if (isPhotoshop(fileName)) {
			return "ic_mimetype_photoshop";
		} else if (isIllustrator(fileName)) {
			return "ic_mimetype_illustrator";
		} else if (isInDesign(fileName)) {
			return "ic_mimetype_indesign";
		} else if (isDatabase(fileName)) {
			return "ic_mimetype_database";
		} else if (isKeynote(fileName)) {
			return "ic_mimetype_keynote";
		} else if (isPages(fileName)) {
			return "ic_mimetype_pages";
		} else if (isNumbers(fileName)) {
			return "ic_mimetype_numbers";
		} else if (isVector(fileName)) {
			return "ic_mimetype_vector";
		} else if (isCpp(fileName)) {
			return "ic_mimetype_cplusplus";
		} else if (isCsharp(fileName)) {
			return "ic_mimetype_csharp";
		} else if (isVideo(fileName)) {
			return "ic_mimetype_film";
		} else if (isPython(fileName)) {
			return "ic_mimetype_python";
		} else if (isPhp(fileName)) {
			return "ic_mimetype_php";
		} else if (isScript(fileName)) {
			return "ic_mimetype_script";
		} else if (isVisio(fileName)) {
			return "ic_mimetype_visio";
		} else if (isExecutable(fileName)) {
			return "ic_mimetype_application";
		} else if (isXml(fileName)) {
			return "ic_mimetype_xml";
		} else if (isBook(fileName)) {
			return "ic_mimetype_book";
		} else {
			return "ic_mimetype_zero";
		}
	}

	/**
	 * Extension-only, like isNumbers, isPages, isDatabase, isCpp, isCsharp, isPython and isPhp;
	 * these never touch resolver.
	 */
	public static boolean isKeynote(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(keynote)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isNumbers(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(numbers)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isPages(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(pages)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isCss(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeCss = getMimeType(fileName);
		// A CSS MIME type wins outright; a null or other type falls back to the css extension.
		if ((mimeTypeCss != null && "text/css".equals(mimeTypeCss))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(css)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isExecutable(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeExe = getMimeType(fileName);
		// && binds tighter than ||, so the null test guards only the first comparison; the later
		// ones are null-safe because equals is called on the literal.
		if ((mimeTypeExe != null && "application/x-msdownload".equals(mimeTypeExe)) ||

			"application/exe".equals(mimeTypeExe) ||
			"application/x-exe".equals(mimeTypeExe) ||
			"application/dos-exe".equals(mimeTypeExe)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			// Besides exe, the run and app extensions also count as executables.
			return (Pattern.matches("^(exe|run|app)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isJavaScript(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeJs = getMimeType(fileName);
		if ((mimeTypeJs != null && "application/javascript".equals(mimeTypeJs))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(js)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isJava(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeJava = getMimeType(fileName);
		// Jar MIME types match directly; source, class and jar extensions are the fallback.
		if ((mimeTypeJava != null && "application/x-jar".equals(mimeTypeJava)) ||
			"application/java-archive".equals(mimeTypeJava)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(java|javac|jar|class)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isMp3(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeMp3 = getMimeType(fileName);
		if ((mimeTypeMp3 != null && "audio/mpeg".equals(mimeTypeMp3))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(mp3)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isPng(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypePng = getMimeType(fileName);
		if ((mimeTypePng != null && "image/png".equals(mimeTypePng))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(png)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isWav(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeWav = getMimeType(fileName);
		if ((mimeTypeWav != null && "audio/x-wav".equals(mimeTypeWav))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(wav)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isPhotoshop(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypePhotoshop = getMimeType(fileName);
		if ((mimeTypePhotoshop != null && "image/photoshop".equals(mimeTypePhotoshop)) ||

			"image/x-photoshop".equals(mimeTypePhotoshop) ||
			"image/psd".equals(mimeTypePhotoshop) ||
			"application/photoshop".equals(mimeTypePhotoshop)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(psd)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isIllustrator(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeIllustrator = getMimeType(fileName);
		if ((mimeTypeIllustrator != null && "application/illustrator".equals(mimeTypeIllustrator))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(ai)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isInDesign(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeInDesign = getMimeType(fileName);
		if ((mimeTypeInDesign != null && "application/indesign".equals(mimeTypeInDesign))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(indt|indd)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isDatabase(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		// pdb also appears in isBook and accdt in isAccess; the caller's branch order decides
		// which category such a name lands in.
		return (Pattern.matches("^(sqlitedb|nyf|cdb|sdb|frm|pdb|adp|db|sqlite|mdb|sql|ora|accdt|adf|mdf|maq|nsf|wdb|sis)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isCpp(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(cpp)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isCsharp(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(cs)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isPython(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(py|pyc|pyd|pyo)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isPhp(String fileName) {
		if (fileName == null)
			return false;

		String type = getFileExtension(fileName);
		return (Pattern.matches("^(php)$", type.toLowerCase(Locale.ENGLISH)));
	}

	public static boolean isScript(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeCshscript = getMimeType(fileName);
		if ((mimeTypeCshscript != null && "text/x-shellscript".equals(mimeTypeCshscript))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(applescript|csh|script|rgs|vbsript|ws|scr|bsh|sh)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}


	public static boolean isVector(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeSvg = getMimeType(fileName);
		if ((mimeTypeSvg != null && "image/svg+xml".equals(mimeTypeSvg))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			// SVG by MIME type; the fallback also takes other vector formats by extension.
			return (Pattern.matches("^(eps|svg|fxg|dpp)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isVisio(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeVsd = getMimeType(fileName);
		if ((mimeTypeVsd != null && "application/x-visio".equals(mimeTypeVsd))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(vsdx|vsd|vss|vst|vsw|vdx|vtx|vsdm|vssx|vssm|vstx|vstm|vsl)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isBook(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeBook = getMimeType(fileName);
		if ((mimeTypeBook != null && "application/book".equals(mimeTypeBook))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(tpz|apnx|dnl|ebk|ncx|azw|fb2|azw3|epub|mobi|djvu|prc|pdb|tr2|tr3)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isXml(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeXml = getMimeType(fileName);
		if ((mimeTypeXml != null && "application/xml".equals(mimeTypeXml)) ||
			"text/xml".equals(mimeTypeXml)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			// The fallback counts html, xhtml and mhtml as XML, so in getMimeLabel an .html name
			// that isHtml missed because the resolver did not report text/html lands in LAB_Xml.
			return (Pattern.matches("^(xml|xaml|html|xhtml|mhtml)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isJpeg(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeJpeg = getMimeType(fileName);
		if ((mimeTypeJpeg != null && "application/jpeg".equals(mimeTypeJpeg)) ||
			"application/jpg".equals(mimeTypeJpeg)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(jpeg|jpg)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isWord(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeDoc = getMimeType(fileName);
		if ((mimeTypeDoc != null && "application/msword".equals(mimeTypeDoc))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(doc|docx|docm|dot|dotx)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isExcel(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeXls = getMimeType(fileName);
		if ((mimeTypeXls != null && "application/vnd.ms-excel".equals(mimeTypeXls))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(xlk|xls|xlsb|xlsm|xlsx|xlt|xltx|xltm|xlam|xll|xlw)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isOneNote(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeOne = getMimeType(fileName);
		if ((mimeTypeOne != null && "application/onenote".equals(mimeTypeOne))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(one|onetoc2)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isOutlook(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypePst = getMimeType(fileName);
		if ((mimeTypePst != null && "application/vnd.ms-outlook".equals(mimeTypePst))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(pst|ost|msg|email)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isPowerPoint(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypePptx = getMimeType(fileName);
		if ((mimeTypePptx != null && "application/vnd.ms-powerpoint".equals(mimeTypePptx))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(pptx|pptm|ppt|potx|potm|ppam|ppsx|ppsm)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isAccess(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeAccess = getMimeType(fileName);
		if ((mimeTypeAccess != null && "application/vnd.ms-access".equals(mimeTypeAccess))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(accdb|accde|accdt|accdr)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isArchive(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		if ((mimeType != null && "application/x-rpm".equals(mimeType)) ||
			"application/x-tar".equals(mimeType) ||
			"application/zip".equals(mimeType) ||
			"application/x-gzip".equals(mimeType) ||
			"application/x-bzip".equals(mimeType) ||
			"application/x-bzip2".equals(mimeType) ||
			"application/x-compressed".equals(mimeType)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(tar|gz)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	/**
	 * MIME-only, like isHtml, isRtf, isText and isImage: a name the resolver cannot type is never
	 * a match, whatever its extension.
	 */
	public static boolean isPdf(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		if ((mimeType != null && "application/pdf".equals(mimeType))) {
			return true;
		} else {
			return false;
		}
	}


	public static boolean isHtml(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		if ((mimeType != null && "text/html".equals(mimeType))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRtf(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		if ((mimeType != null && "application/rtf".equals(mimeType))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isText(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		// Any text/ subtype matches, so getMimeLabel's earlier branches must catch the specific
		// text types they care about.
		if (mimeType != null && mimeType.startsWith("text/")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isAudio(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		// Any audio/ subtype, including the WAV and MP3 types, plus flac and ogg by extension.
		if ((mimeType != null && mimeType.startsWith("audio/"))) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(flac|ogg)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static boolean isImage(String fileName) {
		if (fileName == null)
			return false;

		String mimeType = getMimeType(fileName);
		if (mimeType != null && mimeType.startsWith("image/")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isVideo(String fileName) {
		if (fileName == null)
			return false;

		String mimeTypeWmv = getMimeType(fileName);
		// Any video/ type or the one application type listed, else a list of video extensions.
		if ((mimeTypeWmv != null && mimeTypeWmv.startsWith("video/")) ||
			"application/x-mplayer2".equals(mimeTypeWmv)) {
			return true;
		} else {
			String type = getFileExtension(fileName);
			return (Pattern.matches("^(avi|mp4|mpeg|mov|wmv|3gp|divx|mkv|mpg)$", type.toLowerCase(Locale.ENGLISH)));
		}
	}

	public static String getMimeType(String fileName) {
		// Single entry to the resolver; its result may be null, which every caller tests before or
		// while comparing.
		return resolver.getMimeType(fileName);
	}

	/**
	 * Derives a capitalized type name from the icon name: jpeg and png icons become Image, wav and
	 * mp3 become Audio, rtf becomes Text, the prefix is stripped, cplusplus and csharp become C++
	 * and C#, and the zero icon becomes Unknown. For example ic_mimetype_film gives Film, and a
	 * null name gives Unknown.
	 */
	public static String getType(String fileName){
		String mimeTypeIcon = getMimeTypeIcon(fileName);
		// The substring tests run on the whole icon name; none of the other icon names contain
		// these fragments.
		if (mimeTypeIcon.contains("jpeg") || mimeTypeIcon.contains("png")) {
			mimeTypeIcon = "image";
		}
		if (mimeTypeIcon.contains("wav") || mimeTypeIcon.contains("mp3")) {
			mimeTypeIcon = "audio";
		}
		if (mimeTypeIcon.contains("rtf")) {
			mimeTypeIcon = "text";
		}

		mimeTypeIcon = mimeTypeIcon.replace("ic_mimetype_", "").replace("cplusplus", "C++").replace("csharp", "C#");

		// Every icon name is non-empty after stripping the prefix, so charAt(0) always has a
		// character.
		String type = Character.toUpperCase(mimeTypeIcon.charAt(0)) + mimeTypeIcon.substring(1);
		if(type.equals("Zero")){
			type = "Unknown";
		}

		return type;
	}

	public static boolean isDocument(String fileName) {
		// Only the Office-family predicates count; names matched by isPdf, isText or isPages
		// return false.
		if(isAccess(fileName)
				|| isExcel(fileName)
				|| isOneNote(fileName)
				|| isOutlook(fileName)
				|| isPowerPoint(fileName)
				|| isVisio(fileName)
				|| isWord(fileName)){
			return true;
		}
		return false;
		}
	

	/**
	 * The name MobileLocationCrypto uses for getTempFilePath.
	 */
	public static String getTempPath(String fileName) {
		return getTempFilePath(fileName);
	}
}
