/*
 * Classifies file names into display categories and returns a localization label key, an icon
 * resource name or a readable type word. Each is* predicate checks the lower-cased extension, the
 * MIME type from the static resolver, or both. The three classifiers call these predicates in one
 * fixed order, and the first match wins. The resolver field is shared state and must be set before
 * any MIME-based predicate runs. The class also recognises the folder key file name and adds or
 * strips the .bc suffix.
 */
package com.zenrodor.java.core;

import java.util.Locale;
import java.util.regex.Pattern;

public class MimeTypes {

    /**
     * isFolderKeyFile compares against this name without regard to letter case.
     */
    public static final String FOLDER_KEY_FILE_NAME = "FolderKey.bch";
    /**
     * Lower-cased once at class load, so isFolderKeyFile only needs to lower its argument.
     */
    private static final String FOLDER_KEY_FILE_NAME_LOWER = FOLDER_KEY_FILE_NAME.toLowerCase();
    /**
     * Used both to detect and to append or strip the suffix; removeBcExtension cuts off exactly
     * its length, 3 characters.
     */
    private static final String BC_EXTENSION = ".bc";
    private static final String BCH_EXTENSION = ".bch";

    /**
     * Tests the predicates in order and returns at the first true one, so the earlier test decides
     * overlapping categories; for example a .pdb name is caught by isDatabase before isBook and
     * gets LAB_Unknown. Several categories without a label of their own map to LAB_Unknown. A null
     * name fails every predicate and reaches the final fallback.
     */
    public static String getLabel(String fileName) {
        if (isWord(fileName)) {
            return "LAB_MsWord";
        }
        if (isExcel(fileName)) {
            return "LAB_MsExcel";
        }
        if (isPowerPoint(fileName)) {
            return "LAB_MsPowerPoint";
        }
        if (isOneNote(fileName)) {
            return "LAB_MsOneNote";
        }
        if (isOutlook(fileName)) {
            return "LAB_MsOutlook";
        }
        // Access names are recognised here so they stop early, but they get the generic label;
        // getIconName gives them their own icon.
        if (isAccess(fileName)) {
            return "LAB_Unknown";
        }
        if (isArchive(fileName)) {
            return "LAB_Archives";
        }
        if (isPdf(fileName)) {
            return "LAB_PDF";
        }
        if (isHtml(fileName)) {
            return "LAB_Unknown";
        }
        if (isRtf(fileName)) {
            return "LAB_Text";
        }
        // isText accepts any text/ MIME type, so a name the resolver types as text/css or
        // text/x-shellscript stops here as LAB_Text before isCss or isScript is tried; text/html
        // is only kept out because isHtml runs earlier.
        if (isText(fileName)) {
            return "LAB_Text";
        }
        if (isMp3(fileName)) {
            return "LAB_Audio";
        }
        if (isJpeg(fileName)) {
            return "LAB_Images";
        }
        if (isPng(fileName)) {
            return "LAB_Images";
        }
        if (isCss(fileName)) {
            return "LAB_Unknown";
        }
        if (isJavaScript(fileName)) {
            return "LAB_Unknown";
        }
        if (isJava(fileName)) {
            return "LAB_Java";
        }
        // isAudio, isImage and isVideo are broad prefix tests, so the narrower mp3, jpeg and png
        // checks run before them. A .wav name gets the audio label either way.
        if (isAudio(fileName)) {
            return "LAB_Audio";
        }
        if (isImage(fileName)) {
            return "LAB_Images";
        }
        if (isWav(fileName)) {
            return "LAB_Audio";
        }
        if (isPhotoshop(fileName)) {
            return "LAB_Unknown";
        }
        if (isIllustrator(fileName)) {
            return "LAB_Unknown";
        }
        if (isInDesign(fileName)) {
            return "LAB_Unknown";
        }
        if (isDatabase(fileName)) {
            return "LAB_Unknown";
        }
        if (isKeynote(fileName)) {
            return "LAB_Unknown";
        }
        if (isPages(fileName)) {
            return "LAB_Unknown";
        }
        if (isNumbers(fileName)) {
            return "LAB_Unknown";
        }
        if (isVector(fileName)) {
            return "LAB_Unknown";
        }
        if (isCpp(fileName)) {
            return "LAB_Unknown";
        }
        if (isCsharp(fileName)) {
            return "LAB_Csharp";
        }
        if (isVideo(fileName)) {
            return "LAB_Video";
        }
        if (isPython(fileName)) {
            return "LAB_Python";
        }
        if (isPhp(fileName)) {
            return "LAB_Unknown";
        }
        if (isScript(fileName)) {
            return "LAB_Unknown";
        }
        if (isVisio(fileName)) {
            return "LAB_MsVisio";
        }
        if (isExecutable(fileName)) {
            return "LAB_Unknown";
        }
        if (isXml(fileName)) {
            return "LAB_Xml";
        }
        if (isBook(fileName)) {
            return "LAB_Books";
        }

        // Reached for null names, names with no listed extension and names whose resolved type
        // matches nothing above.
        return "LAB_Unknown";
    }

    /**
     * Uses the same order as getLabel, so for overlapping names the label and the icon pick the
     * same category; reordering one method without the other would let them disagree. Most
     * categories have their own icon here, and the fallback ic_mimetype_zero is what getType turns
     * into Unknown.
     */
    public static String getIconName(String fileName) {
        if (isWord(fileName)) {
            return "ic_mimetype_word";
        }
        if (isExcel(fileName)) {
            return "ic_mimetype_excel";
        }
        if (isPowerPoint(fileName)) {
            return "ic_mimetype_powerpoint";
        }
        if (isOneNote(fileName)) {
            return "ic_mimetype_onenote";
        }
        if (isOutlook(fileName)) {
            return "ic_mimetype_outlook";
        }
        if (isAccess(fileName)) {
            return "ic_mimetype_access";
        }
        if (isArchive(fileName)) {
            return "ic_mimetype_archive";
        }
        if (isPdf(fileName)) {
            return "ic_mimetype_pdf";
        }
        if (isHtml(fileName)) {
            return "ic_mimetype_html";
        }
        if (isRtf(fileName)) {
            return "ic_mimetype_rtf";
        }
        if (isText(fileName)) {
            return "ic_mimetype_text";
        }
        if (isMp3(fileName)) {
            return "ic_mimetype_mp3";
        }
        if (isJpeg(fileName)) {
            return "ic_mimetype_jpeg";
        }
        if (isPng(fileName)) {
            return "ic_mimetype_png";
        }
        if (isCss(fileName)) {
            return "ic_mimetype_css";
        }
        if (isJavaScript(fileName)) {
            return "ic_mimetype_javascript";
        }
        if (isJava(fileName)) {
            return "ic_mimetype_java";
        }
        if (isAudio(fileName) && !isWav(fileName)) {
            return "ic_mimetype_audio";
        }
        if (isImage(fileName)) {
            return "ic_mimetype_image";
        }
        if (isWav(fileName)) {
            return "ic_mimetype_wav";
        }
        if (isPhotoshop(fileName)) {
            return "ic_mimetype_photoshop";
        }
        if (isIllustrator(fileName)) {
            return "ic_mimetype_illustrator";
        }
        if (isInDesign(fileName)) {
            return "ic_mimetype_indesign";
        }
        if (isDatabase(fileName)) {
            return "ic_mimetype_database";
        }
        if (isKeynote(fileName)) {
            return "ic_mimetype_keynote";
        }
        if (isPages(fileName)) {
            return "ic_mimetype_pages";
        }
        if (isNumbers(fileName)) {
            return "ic_mimetype_numbers";
        }
        if (isVector(fileName)) {
            return "ic_mimetype_vector";
        }
        if (isCpp(fileName)) {
            return "ic_mimetype_cplusplus";
        }
        if (isCsharp(fileName)) {
            return "ic_mimetype_csharp";
        }
        if (isVideo(fileName)) {
            return "ic_mimetype_film";
        }
        if (isPython(fileName)) {
            return "ic_mimetype_python";
        }
        if (isPhp(fileName)) {
            return "ic_mimetype_php";
        }
        if (isScript(fileName)) {
            return "ic_mimetype_script";
        }
        if (isVisio(fileName)) {
            return "ic_mimetype_visio";
        }
        if (isExecutable(fileName)) {
            return "ic_mimetype_application";
        }
        if (isXml(fileName)) {
            return "ic_mimetype_xml";
        }
        if (isBook(fileName)) {
            return "ic_mimetype_book";
        }

        return "ic_mimetype_zero";
    }

    /**
     * Extension-only check that never consults the resolver. The pattern must match the whole
     * extension, so "keynote" matches and "keynotes" does not.
     */
    public static boolean isKeynote(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(keynote)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isNumbers(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(numbers)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isPages(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(pages)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    /**
     * True when the resolved type is exactly text/css or the extension is css. The resolver is
     * called before the extension test, so it must be set even for a plain .css name.
     */
    public static boolean isCss(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "text/css".equals(mime)) || Pattern.matches("^(css)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isExecutable(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        // Only the first MIME comparison sits behind the null guard; the others call equals on a
        // literal, which is false for a null type, so a null resolver result still falls through
        // to the extension test.
        if ((mime != null && "application/x-msdownload".equals(mime)) || "application/exe".equals(mime) || "application/x-exe".equals(mime) || "application/dos-exe".equals(mime)
                || Pattern.matches("^(exe|run|app)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isJavaScript(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/javascript".equals(mime)) || Pattern.matches("^(js)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Covers source files, class files and jars, by extension or by either jar MIME type.
     */
    public static boolean isJava(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/x-jar".equals(mime)) || "application/java-archive".equals(mime) || Pattern.matches("^(java|javac|jar|class)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isMp3(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "audio/mpeg".equals(mime)) || Pattern.matches("^(mp3)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isPng(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "image/png".equals(mime)) || Pattern.matches("^(png)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isWav(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "audio/x-wav".equals(mime)) || Pattern.matches("^(wav)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Any of four MIME spellings or the psd extension qualifies.
     */
    public static boolean isPhotoshop(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "image/photoshop".equals(mime)) || "image/x-photoshop".equals(mime) || "image/psd".equals(mime) || "application/photoshop".equals(mime)
                || Pattern.matches("^(psd)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isIllustrator(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/illustrator".equals(mime)) || Pattern.matches("^(ai)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Both the template (indt) and document (indd) extensions count.
     */
    public static boolean isInDesign(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/indesign".equals(mime)) || Pattern.matches("^(indt|indd)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Extension-only. The list shares accdt with isAccess and pdb with isBook; because isAccess
     * runs earlier in the classifiers, an .accdt name is classed as Access, and pdb goes to
     * database ahead of isBook.
     */
    public static boolean isDatabase(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(sqlitedb|nyf|cdb|sdb|frm|pdb|adp|db|sqlite|mdb|sql|ora|accdt|adf|mdf|maq|nsf|wdb|sis)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isCpp(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(cpp)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isCsharp(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(cs)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isPython(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(py|pyc|pyd|pyo)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isPhp(String fileName) {
        if (fileName == null)
            return false;
        return Pattern.matches("^(php)$", getExtension(fileName).toLowerCase(Locale.ENGLISH));
    }

    /**
     * Either the shell-script MIME type or one of the listed script extensions qualifies, but the
     * text/ type is usually claimed first by isText in the classifiers.
     */
    public static boolean isScript(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "text/x-shellscript".equals(mime))
                || Pattern.matches("^(applescript|csh|script|rgs|vbsript|ws|scr|bsh|sh)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isVector(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "image/svg+xml".equals(mime)) || Pattern.matches("^(eps|svg|fxg|dpp)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Covers the drawing, stencil and template extensions along with the x-visio type.
     */
    public static boolean isVisio(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/x-visio".equals(mime))
                || Pattern.matches("^(vsdx|vsd|vss|vst|vsw|vdx|vtx|vsdm|vssx|vssm|vstx|vstm|vsl)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * The book extensions overlap with isDatabase on pdb only.
     */
    public static boolean isBook(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/book".equals(mime))
                || Pattern.matches("^(tpz|apnx|dnl|ebk|ncx|azw|fb2|azw3|epub|mobi|djvu|prc|pdb|tr2|tr3)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Also accepts html, xhtml and mhtml extensions. An .html name that the resolver reports as
     * text/html is stopped earlier by isHtml or isText, so it is classed as XML only when its
     * resolved type is something else or null.
     */
    public static boolean isXml(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/xml".equals(mime)) || "text/xml".equals(mime)
                || Pattern.matches("^(xml|xaml|html|xhtml|mhtml)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Matches the jpeg and jpg extensions or the two application/ MIME strings. A name typed
     * image/jpeg without one of these extensions falls through to the broader isImage instead.
     */
    public static boolean isJpeg(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/jpeg".equals(mime)) || "application/jpg".equals(mime) || Pattern.matches("^(jpeg|jpg)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Word documents and templates, both the older and the XML-based extensions.
     */
    public static boolean isWord(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/msword".equals(mime)) || Pattern.matches("^(doc|docx|docm|dot|dotx)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * The extension list covers workbooks, templates and add-ins.
     */
    public static boolean isExcel(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/vnd.ms-excel".equals(mime))
                || Pattern.matches("^(xlk|xls|xlsb|xlsm|xlsx|xlt|xltx|xltm|xlam|xll|xlw)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isOneNote(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/onenote".equals(mime)) || Pattern.matches("^(one|onetoc2)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Accepts mail store and message extensions, or the Outlook MIME type.
     */
    public static boolean isOutlook(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/vnd.ms-outlook".equals(mime)) || Pattern.matches("^(pst|ost|msg|email)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isPowerPoint(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/vnd.ms-powerpoint".equals(mime))
                || Pattern.matches("^(pptx|pptm|ppt|potx|potm|ppam|ppsx|ppsm)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * isAccess runs before isArchive and the generic checks. getLabel maps it to LAB_Unknown and
     * getIconName to the access icon.
     */
    public static boolean isAccess(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ((mime != null && "application/vnd.ms-access".equals(mime)) || Pattern.matches("^(accdb|accde|accdt|accdr)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * There is no null guard, because every MIME comparison calls equals on a literal and a null
     * type just yields false. By extension only tar and gz count, so "backup.tar.gz" matches
     * through gz, while a zip file needs the resolver to report application/zip.
     */
    public static boolean isArchive(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if ("application/x-rpm".equals(mime) || "application/x-tar".equals(mime) || "application/zip".equals(mime) || "application/x-gzip".equals(mime)
                || "application/x-bzip".equals(mime) || "application/x-bzip2".equals(mime) || "application/x-compressed".equals(mime)
                || Pattern.matches("^(tar|gz)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Depends entirely on the resolver with no extension fallback, so a .pdf name is a PDF only if
     * the resolver reports application/pdf; isHtml and isRtf work the same way.
     */
    public static boolean isPdf(String fileName) {
        if (fileName == null)
            return false;
        return "application/pdf".equals(getMimeType(fileName));
    }

    public static boolean isHtml(String fileName) {
        if (fileName == null)
            return false;
        return "text/html".equals(getMimeType(fileName));
    }

    public static boolean isRtf(String fileName) {
        if (fileName == null)
            return false;
        return "application/rtf".equals(getMimeType(fileName));
    }

    public static boolean isText(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if (mime != null && mime.startsWith("text/")) {
            return true;
        }
        return false;
    }

    public static boolean isAudio(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        // && binds tighter than ||, so this reads as (a non-null audio/ type) or a flac/ogg
        // extension.
        if (mime != null && mime.startsWith("audio/") || Pattern.matches("^(flac|ogg)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    public static boolean isImage(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        if (mime != null && mime.startsWith("image/")) {
            return true;
        }
        return false;
    }

    public static boolean isVideo(String fileName) {
        if (fileName == null)
            return false;
        String mime = getMimeType(fileName);
        // application/x-mplayer2 is accepted alongside any video/ type, and the extension list
        // lets common video names qualify even when the resolver returns null.
        if ((mime != null && (mime.startsWith("video/") || "application/x-mplayer2".equals(mime)))
                || Pattern.matches("^(avi|mp4|mpeg|mov|wmv|3gp|divx|mkv|mpg)$", getExtension(fileName).toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the lower-cased text after the last dot, or "" when there is none. A dot at index 0
     * does not count, so "report.PDF" gives "pdf", "archive.tar.gz" gives "gz", and ".bc" or
     * "noext" give "". A trailing dot, as in "name.", also gives "". The name must not be null,
     * and every is* caller checks that first.
     */
    public static String getExtension(String fileName) {
        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            return fileName.substring(i + 1, fileName.length()).toLowerCase(Locale.ENGLISH);
        }

        return "";
    }

    /**
     * Forwards to the shared resolver, so every MIME-based predicate needs mimeTypeResolver
     * assigned first; the callers treat a null result as no type.
     */
    public static String getMimeType(String fileName) {
        return mimeTypeResolver.getMimeType(fileName);
    }

    /**
     * Plain static field shared by all callers. It has no default and stays null until the
     * platform assigns it.
     */
    public static MimeTypeResolver mimeTypeResolver;

    /**
     * Builds a readable word from the icon name. It folds the jpeg/png, wav/mp3 and rtf icons into
     * image, audio and text, strips the prefix, spells out C++ and C#, and upper-cases the first
     * letter. For example "ic_mimetype_cplusplus" becomes "C++", "ic_mimetype_jpeg" becomes
     * "Image", and the fallback "ic_mimetype_zero" becomes "Unknown". Every icon name leaves a
     * non-empty word, so charAt(0) always has a character.
     */
    public static String getType(String fileName) {
        String icon = getIconName(fileName);

        // These are substring tests. No other icon name contains jpeg, png, wav, mp3 or rtf, so
        // only the intended icons are folded.
        if (icon.contains("jpeg") || icon.contains("png")) {
            icon = "image";
        }
        if (icon.contains("wav") || icon.contains("mp3")) {
            icon = "audio";
        }
        if (icon.contains("rtf")) {
            icon = "text";
        }

        icon = icon.replace("ic_mimetype_", "").replace("cplusplus", "C++").replace("csharp", "C#");
        String uppercase = Character.toUpperCase(icon.charAt(0)) + icon.substring(1);

        if (uppercase.equals("Zero"))
            uppercase = "Unknown";

        return uppercase;
    }

    /**
     * True when any of the seven office-suite predicates matches; each may consult the resolver,
     * so it must be set.
     */
    public static boolean isOffice(String name) {
        if (isAccess(name) || isExcel(name) || isOneNote(name) || isOutlook(name) || isPowerPoint(name) || isVisio(name) || isWord(name))
            return true;
        else
            return false;
    }

    /**
     * Compares the whole name, not a suffix, so a path or a longer name does not match. The
     * argument must not be null.
     */
    public static boolean isFolderKeyFile(String fileName) {
        return fileName.toLowerCase().equals(FOLDER_KEY_FILE_NAME_LOWER);
    }

    /**
     * Case-insensitive suffix test. Null and empty names return false, and a name that is exactly
     * ".bc" returns true.
     */
    public static boolean isBcFile(String fileName) {
        if (fileName != null && !fileName.isEmpty() && fileName.toLowerCase().endsWith(BC_EXTENSION)) {
            return true;
        }
        return false;
    }

    public static String resolveName(String fileName) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Appends unconditionally, so calling it twice gives a doubled suffix, and removeBcExtension
     * strips only one.
     */
    public static String addBcExtension(String fileName) {
        return fileName + BC_EXTENSION;
    }

    /**
     * Strips one trailing .bc of any letter case and returns other names unchanged, including
     * null. For example "notes.txt.BC" (length 12) is cut to its first 9 characters, "notes.txt".
     */
    public static String removeBcExtension(String fileName) {
        if (!isBcFile(fileName)) {
            return fileName;
        }
        return fileName.substring(0, fileName.length() - BC_EXTENSION.length());
    }

    /**
     * The name the browser items use for getIconName.
     */
    public static String getMimeTypeIconName(String fileName) {
        return getIconName(fileName);
    }
}
