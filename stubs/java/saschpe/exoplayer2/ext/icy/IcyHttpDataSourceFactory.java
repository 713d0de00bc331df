// Stand-in for saschpe's ExoPlayer2 ICY extension: a factory of OkHttp data sources that read ICY metadata.
package saschpe.exoplayer2.ext.icy;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

public final class IcyHttpDataSourceFactory implements DataSource.Factory {

    private final Builder builder;

    private IcyHttpDataSourceFactory(Builder builder) {
        this.builder = builder;
    }

    @Override
    public DataSource createDataSource() {
        return new IcyHttpDataSource(builder.client, builder.userAgent, builder.headersListener, builder.metadataListener);
    }

    public static final class Builder {

        private final OkHttpClient client;
        private String userAgent;
        private IcyHttpDataSource.IcyHeadersListener headersListener;
        private IcyHttpDataSource.IcyMetadataListener metadataListener;

        public Builder(OkHttpClient client) {
            this.client = client;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setIcyHeadersListener(IcyHttpDataSource.IcyHeadersListener listener) {
            this.headersListener = listener;
            return this;
        }

        public Builder setIcyMetadataChangeListener(IcyHttpDataSource.IcyMetadataListener listener) {
            this.metadataListener = listener;
            return this;
        }

        public IcyHttpDataSourceFactory build() {
            return new IcyHttpDataSourceFactory(this);
        }
    }
}
