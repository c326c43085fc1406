/*
 * Stand-in for the app's school server (which can't be had): images and generic uploads.
 * server.md 0.4 (images by file id: no session, 404 when unknown; thumbnails are the same bytes)
 * and 0.5 (/uploadImg/page3.do, /uploadImg/file.do: session, every file part stored, ids in order).
 * Other areas register their own upload paths and call Call.storeUploads() the same way.
 */
package schoolserver;

import java.util.List;

final class FileApi {

    private FileApi() {
    }

    static void register(SchoolServer server) {
        SchoolServer.Handler image = c -> {
            Store.StoredFile f = c.store.file(c.pathParam("id"));
            if (f == null) c.notFound();
            else c.bytes(200, f.contentType, f.bytes);
        };
        server.get("/getImgByfid/{id}/page.do", image);
        server.get("/getSlImgByfid/{id}/page.do", image);
        server.get("/getSlImg/{id}/page.do", image);

        SchoolServer.Handler upload = c -> {
            if (c.user() == null) return;
            List<String> ids = c.storeUploads();
            if (ids.isEmpty()) c.fail("上传失败：没有收到文件");
            else c.ok("d", ids);
        };
        server.upload("/uploadImg/page3.do", upload);
        server.upload("/uploadImg/file.do", upload);
    }
}
