// Stand-in for saschpe's ExoPlayer2 ICY extension: an OkHttp data source that asks for ICY metadata,
// takes the metadata blocks out of the audio and hands the stream title to a listener.
package saschpe.exoplayer2.ext.icy;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class IcyHttpDataSource implements DataSource {

    public interface IcyHeadersListener {
        void onIcyHeaders(IcyHeaders icyHeaders);
    }

    public interface IcyMetadataListener {
        void onIcyMetaData(IcyMetadata icyMetadata);
    }

    public static final class IcyHeaders {
        private final String name;
        private final int metaInt;

        IcyHeaders(String name, int metaInt) {
            this.name = name;
            this.metaInt = metaInt;
        }

        public String getName() {
            return name;
        }

        public int getMetaInt() {
            return metaInt;
        }
    }

    public static final class IcyMetadata {
        private final String streamTitle;

        IcyMetadata(String streamTitle) {
            this.streamTitle = streamTitle;
        }

        public String getStreamTitle() {
            return streamTitle;
        }
    }

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    private final OkHttpClient client;
    private final String userAgent;
    private final IcyHeadersListener headersListener;
    private final IcyMetadataListener metadataListener;
    private Response response;
    private InputStream stream;
    private int metaInt;
    private int audioLeft;

    IcyHttpDataSource(OkHttpClient client, String userAgent, IcyHeadersListener headersListener, IcyMetadataListener metadataListener) {
        this.client = client;
        this.userAgent = userAgent;
        this.headersListener = headersListener;
        this.metadataListener = metadataListener;
    }

    @Override
    public long open(Uri uri) throws IOException {
        Request.Builder request = new Request.Builder().url(uri.toString()).header("Icy-MetaData", "1");
        if (userAgent != null) request.header("User-Agent", userAgent);
        response = client.newCall(request.build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            int code = response.code();
            close();
            throw new IOException("Response code: " + code);
        }
        String metaIntHeader = response.header("icy-metaint");
        metaInt = metaIntHeader != null ? Integer.parseInt(metaIntHeader.trim()) : 0;
        audioLeft = metaInt;
        String name = response.header("icy-name");
        if (headersListener != null && (name != null || metaInt > 0)) {
            headersListener.onIcyHeaders(new IcyHeaders(name, metaInt));
        }
        stream = response.body().byteStream();
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (metaInt > 0 && audioLeft == 0) {
            if (!readMetadata()) return -1;
            audioLeft = metaInt;
        }
        int read = stream.read(buffer, offset, metaInt > 0 ? Math.min(length, audioLeft) : length);
        if (read > 0 && metaInt > 0) audioLeft -= read;
        return read;
    }

    private boolean readMetadata() throws IOException {
        int size = stream.read();
        if (size < 0) return false;
        byte[] block = new byte[size * 16];
        for (int done = 0; done < block.length; ) {
            int read = stream.read(block, done, block.length - done);
            if (read < 0) return false;
            done += read;
        }
        if (block.length > 0 && metadataListener != null) {
            Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
            metadataListener.onIcyMetaData(new IcyMetadata(matcher.find() ? matcher.group(1) : ""));
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        if (response != null) {
            response.close();
            response = null;
        }
        stream = null;
    }
}
