// Part of the MMS hub's stand-in (StandInHub): takes in the binary events a worker's socket.io-client 2.x sends when a
// payload holds a byte[] (e.g. a preview's JPEG). That client sends, over the websocket, the event as a text frame
// "45<n>-[...]" with placeholders, then n binary frames; netty-socketio 2.0.13 does not read those frames right. This
// joins them into one plain event "42[...]" with each byte[] as a base64 string, before netty-socketio sees them.
package nl.zendefen.stubs.hub;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BinaryEvents extends MessageToMessageDecoder<WebSocketFrame> {

    /** Engine.io message "4", then socket.io binary event "5" or binary ack "6", and the count of attachments. */
    private static final Pattern HEAD = Pattern.compile("4([56])(\\d+)-");
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{\"(?:_placeholder\":true,\"num\":(\\d+)|num\":(\\d+),\"_placeholder\":true)\\}");

    private String packet;
    private int expected;
    private final List<String> attachments = new ArrayList<>();

    @Override
    protected void decode(ChannelHandlerContext ctx, WebSocketFrame frame, List<Object> out) {
        if (packet != null && frame instanceof BinaryWebSocketFrame) {
            attachments.add(Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(frame.content())));
            if (attachments.size() == expected) {
                Matcher m = PLACEHOLDER.matcher(packet);
                StringBuilder joined = new StringBuilder();
                while (m.find())
                    m.appendReplacement(joined, "\"" + attachments.get(Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2))) + "\"");
                m.appendTail(joined);
                out.add(new TextWebSocketFrame(joined.toString()));
                packet = null;
                attachments.clear();
            }
            return;
        }
        if (frame instanceof TextWebSocketFrame) {
            String text = ((TextWebSocketFrame) frame).text();
            Matcher m = HEAD.matcher(text);
            if (m.lookingAt()) {
                packet = (m.group(1).equals("5") ? "42" : "43") + text.substring(m.end());
                expected = Integer.parseInt(m.group(2));
                return;
            }
        }
        out.add(frame.retain());
    }
}
