// Stand-in for the Kingdee Cosmic platform (kd.bos): print services: merges PDF files into one (pages in order), in memory, members this app calls only.
package kd.bos.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the objects of each PDF (classic "n g obj ... endobj" objects; object streams and encryption are not
 * supported), renumbers them after the objects of the PDFs before it, and writes one PDF whose page tree holds the
 * pages of all inputs in order (attributes the pages inherit are copied onto them).
 */
public class PrintServiceHelper {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R\\b");
    private static final String[] INHERITED = {"/MediaBox", "/CropBox", "/Resources", "/Rotate"};

    public static byte[] mergeMultiPdf(List<byte[]> pdfs) {
        Map<Integer, String> out = new LinkedHashMap<>();
        List<Integer> pages = new ArrayList<>();
        int base = 2; // 1: catalog, 2: page tree
        for (byte[] pdf : pdfs) {
            String s = new String(pdf, StandardCharsets.ISO_8859_1);
            if (s.contains("/ObjStm") || s.contains("/Encrypt")) {
                throw new IllegalArgumentException("PDF merge: object streams and encrypted PDFs are not supported");
            }
            Map<Integer, String> objs = objects(s);
            Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(s);
            Integer rootNo = null;
            while (root.find()) {
                rootNo = Integer.valueOf(root.group(1));
            }
            if (rootNo == null || !objs.containsKey(rootNo)) {
                throw new IllegalArgumentException("PDF merge: no document catalog");
            }
            Matcher pagesRef = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(objs.get(rootNo));
            if (!pagesRef.find()) {
                throw new IllegalArgumentException("PDF merge: catalog without page tree");
            }
            List<Integer> leaves = new ArrayList<>();
            collectPages(objs, Integer.parseInt(pagesRef.group(1)), new LinkedHashMap<>(), leaves);
            int max = 0;
            for (Map.Entry<Integer, String> e : objs.entrySet()) {
                out.put(base + e.getKey(), renumber(e.getValue(), base, leaves.contains(e.getKey())));
                max = Math.max(max, e.getKey());
            }
            for (Integer leaf : leaves) {
                pages.add(base + leaf);
            }
            base += max;
        }
        StringBuilder kids = new StringBuilder();
        for (Integer p : pages) {
            kids.append(p).append(" 0 R ");
        }
        out.put(1, "<< /Type /Catalog /Pages 2 0 R >>");
        out.put(2, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        return write(out, base);
    }

    /** object number -> body (between "obj" and "endobj"); a later object of the same number replaces it */
    private static Map<Integer, String> objects(String s) {
        Map<Integer, String> objs = new LinkedHashMap<>();
        Matcher m = OBJ.matcher(s);
        int pos = 0;
        while (m.find(pos)) {
            int start = m.end();
            int end = s.indexOf("endobj", start);
            int stream = streamStart(s, start);
            if (stream >= 0 && stream < end) {
                end = s.indexOf("endobj", s.indexOf("endstream", stream));
            }
            if (end < 0) {
                throw new IllegalArgumentException("PDF merge: object " + m.group(1) + " without endobj");
            }
            objs.put(Integer.valueOf(m.group(1)), s.substring(start, end));
            pos = end + "endobj".length();
        }
        return objs;
    }

    private static int streamStart(String s, int from) {
        int i = s.indexOf("stream", from);
        while (i >= 3 && s.startsWith("end", i - 3)) {
            i = s.indexOf("stream", i + 1);
        }
        return i;
    }

    /** the pages under node n in order; attributes a page inherits from its ancestors are added to it */
    private static void collectPages(Map<Integer, String> objs, int n, Map<String, String> inherited, List<Integer> leaves) {
        String dict = objs.get(n);
        if (dict == null) {
            throw new IllegalArgumentException("PDF merge: missing page object " + n);
        }
        if (Pattern.compile("/Type\\s*/Pages\\b").matcher(dict).find()) {
            Map<String, String> inherit = new LinkedHashMap<>(inherited);
            for (String key : INHERITED) {
                String v = value(dict, key);
                if (v != null) {
                    inherit.put(key, v);
                }
            }
            String kids = value(dict, "/Kids");
            Matcher ref = REF.matcher(kids == null ? "" : kids);
            while (ref.find()) {
                collectPages(objs, Integer.parseInt(ref.group(1)), inherit, leaves);
            }
            return;
        }
        StringBuilder add = new StringBuilder();
        for (Map.Entry<String, String> e : inherited.entrySet()) {
            if (value(dict, e.getKey()) == null) {
                add.append(' ').append(e.getKey()).append(' ').append(e.getValue());
            }
        }
        int open = dict.indexOf("<<");
        objs.put(n, dict.substring(0, open + 2) + add + dict.substring(open + 2));
        leaves.add(n);
    }

    /** the value of key in the top level of a dictionary object, or null */
    private static String value(String dict, String key) {
        int depth = 0;
        for (int i = 0; i < dict.length(); i++) {
            if (dict.startsWith("<<", i) || dict.charAt(i) == '[') {
                depth++;
                i += dict.charAt(i) == '[' ? 0 : 1;
            } else if (dict.startsWith(">>", i) || dict.charAt(i) == ']') {
                depth--;
                i += dict.charAt(i) == ']' ? 0 : 1;
            } else if (depth == 1 && dict.startsWith(key, i) && !Character.isLetterOrDigit(charAt(dict, i + key.length()))) {
                int v = i + key.length();
                while (Character.isWhitespace(dict.charAt(v))) {
                    v++;
                }
                return dict.substring(v, valueEnd(dict, v));
            }
        }
        return null;
    }

    private static char charAt(String s, int i) {
        return i < s.length() ? s.charAt(i) : ' ';
    }

    private static int valueEnd(String s, int v) {
        if (s.startsWith("<<", v) || s.charAt(v) == '[') {
            int depth = 0;
            for (int i = v; i < s.length(); i++) {
                if (s.startsWith("<<", i) || s.charAt(i) == '[') {
                    depth++;
                    i += s.charAt(i) == '[' ? 0 : 1;
                } else if (s.startsWith(">>", i) || s.charAt(i) == ']') {
                    depth--;
                    i += s.charAt(i) == ']' ? 0 : 1;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
            return s.length();
        }
        Matcher ref = Pattern.compile("\\d+\\s+\\d+\\s+R\\b").matcher(s);
        if (ref.find(v) && ref.start() == v) {
            return ref.end();
        }
        int i = v + 1;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "/<>[]()".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    /** references get base added (outside stream data); a page's parent becomes the merged page tree */
    private static String renumber(String body, int base, boolean page) {
        int stream = streamStart(body, 0);
        String dict = stream >= 0 ? body.substring(0, stream) : body;
        Matcher m = REF.matcher(dict);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, (base + Integer.parseInt(m.group(1))) + " 0 R");
        }
        m.appendTail(sb);
        String d = sb.toString();
        if (page) {
            d = d.replaceFirst("/Parent\\s+\\d+\\s+0\\s+R", "/Parent 2 0 R");
        }
        return stream >= 0 ? d + body.substring(stream) : d;
    }

    private static byte[] write(Map<Integer, String> objs, int max) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        long[] offsets = new long[max + 1];
        for (int n = 1; n <= max; n++) {
            String body = objs.get(n);
            if (body != null) {
                offsets[n] = pdf.length();
                pdf.append(n).append(" 0 obj").append(body.startsWith("\n") || body.startsWith("\r") ? "" : "\n")
                        .append(body).append(body.endsWith("\n") ? "" : "\n").append("endobj\n");
            }
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(max + 1).append("\n0000000000 65535 f \n");
        for (int n = 1; n <= max; n++) {
            pdf.append(offsets[n] == 0 ? "0000000000 65535 f " : String.format("%010d 00000 n ", offsets[n])).append('\n');
        }
        pdf.append("trailer\n<< /Size ").append(max + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
