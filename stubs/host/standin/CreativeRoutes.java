/*
 * Part of the stand-in for the SDK's servers (see StandInServer): the ad server's creative files
 * for the own network's ads that mediation.json describes as a video or an HTML creative: a short
 * video (/ad/video.mp4, stubs/host/standin/ad_video.mp4: an MP4 header of one second, 160x90) and
 * the HTML creative's package (/ad/creative.zip), zipped on each request from the files in
 * stubs/host/standin/creative (index.html is its entry).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class CreativeRoutes {
    private static final Path CREATIVE = Paths.get("stubs/host/standin/creative");

    private CreativeRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/ad/video.mp4", false, request -> Files.readAllBytes(Paths.get("stubs/host/standin/ad_video.mp4")));
        server.route("GET", "/ad/creative.zip", false, request -> zip());
    }

    private static byte[] zip() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(CREATIVE)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(CREATIVE.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
