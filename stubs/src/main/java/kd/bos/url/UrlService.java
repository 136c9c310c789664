// Stand-in for the Kingdee Cosmic platform (kd.bos): URLs of the platform's pages, members this app calls only.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    /** 附件预览页的地址 */
    public static String getAttachmentPreviewUrl(String path) {
        String base = RequestContext.get().getClientFullContextPath();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + "attachment/preview.do?path=" + path;
    }
}
