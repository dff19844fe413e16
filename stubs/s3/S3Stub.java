/*
 * S3 stand-in for the program's S3 providers (Amazon S3 in both parts, Hotbox in part 001): one
 * in-memory blob store served by S3Proxy (org.gaul:s3proxy) on 127.0.0.1 (S3Proxy's own
 * "transient-nio2" store, which lists folder keys such as docs/ as common prefixes, as S3 does;
 * jclouds' "transient" lists them as objects), with AWS signature V2/V4 checked against the
 * given access key and secret. Each --vhost NAME gets its own port, where a request for NAME is
 * a service request (list buckets) and one for <bucket>.NAME addresses that bucket; point the
 * program's host setting at those ports
 * (-Dzenrodor.hosts=NAME=http://127.0.0.1:PORT,<bucket>.NAME=http://127.0.0.1:PORT). The
 * requests keep their own Host header, which the signature covers.
 *
 * Run by start.sh (which resolves the classpath with pom.xml beside it):
 *   start.sh --identity KEY --credential SECRET [--bucket NAME]... [--vhost NAME]...
 * Prints "NAME=PORT" for each virtual host, then "ready"; runs until killed.
 */
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class S3Stub {
    public static void main(String[] args) throws Exception {
        String identity = "access-key";
        String credential = "secret-key";
        List<String> virtualHosts = new ArrayList<>();
        List<String> buckets = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--identity": identity = args[i + 1]; break;
                case "--credential": credential = args[i + 1]; break;
                case "--vhost": virtualHosts.add(args[i + 1]); break;
                case "--bucket": buckets.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (virtualHosts.isEmpty()) {
            virtualHosts.add("s3.amazonaws.com");
        }
        BlobStore store = ContextBuilder.newBuilder("transient-nio2").credentials(identity, credential)
                .build(BlobStoreContext.class).getBlobStore();
        for (String bucket : buckets) {
            store.createContainerInLocation(null, bucket);
        }
        for (String virtualHost : virtualHosts) {
            S3Proxy proxy = S3Proxy.builder()
                    .blobStore(store)
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential)
                    .endpoint(URI.create("http://127.0.0.1:0"))
                    .virtualHost(virtualHost)
                    .build();
            proxy.start();
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
            System.out.println(virtualHost + "=" + proxy.getPort());
        }
        System.out.println("ready");
        System.out.flush();
        Thread.currentThread().join();
    }
}
