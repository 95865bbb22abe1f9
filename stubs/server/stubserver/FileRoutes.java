// Stands in for the merchant's back-end server (not part of the app): picture uploads, served
// back under http://shop.merchant.example/files/.
package stubserver;

import java.util.Map;

final class FileRoutes {
    static final String FILES_URL = "http://shop.merchant.example/files/";

    private FileRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "upload_imgs", FileRoutes::uploadImgs);
    }

    /** Keeps the uploaded file and answers the URL it is served at. */
    private static Reply uploadImgs(Req req) {
        req.user();
        Req.Upload file = null;
        for (Req.Upload u : req.uploads) {
            if (u.field.equals("files")) {
                file = u;
            }
        }
        if (file == null || file.bytes.length == 0) {
            throw req.refuse("图片上传失败", "The picture could not be uploaded");
        }
        int dot = file.filename.lastIndexOf('.');
        String extension = dot < 0 ? "" : file.filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        String name = "img" + req.store.newId() + extension;
        req.store.files.put(name, file.bytes);
        return req.ok("上传成功", "Uploaded").with("img_url", FILES_URL + name);
    }
}
