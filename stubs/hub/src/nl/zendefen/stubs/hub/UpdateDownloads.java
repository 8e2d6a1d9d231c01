// Stand-in for the MMS hub's Update tab download, what the app's AppUpdater (nl.zendefen.smartpano.mms.update) fetches:
// GET <mms_endpoint>/update/latest.apk on the hub's own port, answered with the newest APK (by modification time) of the
// hub's APK folder, or 404 while it holds none. StandInHub puts it into its socket.io server's pipeline ahead of
// netty-socketio's handlers, which get every other request.
package nl.zendefen.stubs.hub;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Stream;

class UpdateDownloads extends ChannelInboundHandlerAdapter {

    static final String PATH = "/update/latest.apk";

    private final Path folder;
    private final Consumer<String> print;

    UpdateDownloads(Path folder, Consumer<String> print) {
        this.folder = folder;
        this.print = print;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof FullHttpRequest) || !new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().equals(PATH)) {
            ctx.fireChannelRead(msg);
            return;
        }
        ((FullHttpRequest) msg).release();
        Path apk = newest();
        FullHttpResponse res = apk == null ? new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND)
                : new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(Files.readAllBytes(apk)));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/vnd.android.package-archive");
        HttpUtil.setContentLength(res, res.content().readableBytes());
        print.accept("update: " + (apk == null ? "no APK in " + folder.toAbsolutePath() + ", 404"
                : "sent " + apk.toAbsolutePath() + ", " + res.content().readableBytes() + " bytes"));
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    private Path newest() throws IOException {
        if (!Files.isDirectory(folder))
            return null;
        try (Stream<Path> apks = Files.list(folder)) {
            return apks.filter(p -> p.toString().endsWith(".apk") && Files.isRegularFile(p))
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElse(null);
        }
    }
}
