// Stand-in for the classifieds API (api.classifieds.example), the app update service
// (update-service.example, appupdate.devhost.example) and the image host
// (images2.classifieds.example), for tests: one process serves all of them over HTTP and HTTPS;
// requests are dispatched by path, which does not collide between the hosts.
//
// Usage: java stubserver.StandInServer [httpPort [httpsPort [keystore [password [seedFile]]]]]
// or the system properties stub.httpPort (80), stub.httpsPort (443), stub.keystore
// (target/stub-certs/server.p12), stub.keystorePassword (changeit), stub.seed
// (stubs/server/seed.json), stub.host (the address both listeners bind, 127.0.0.1); arguments win
// over properties. Port 0 picks a free port; -1 turns that
// listener off. Other properties: stub.tokenTtl (seconds, 3600), stub.imageBaseUrl
// (https://images2.classifieds.example/), stub.verbose (log each request to stderr).
// Prints exactly one line "READY" on stdout once both listeners are up (then "http=<port>
// https=<port>" on stderr).
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;

    private StandInServer(HttpServer http, HttpsServer https, ExecutorService pool) {
        this.http = http;
        this.https = https;
        this.pool = pool;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = Integer.parseInt(arg(args, 0, "stub.httpPort", "80"));
        int httpsPort = Integer.parseInt(arg(args, 1, "stub.httpsPort", "443"));
        String keystore = arg(args, 2, "stub.keystore", "target/stub-certs/server.p12");
        String password = arg(args, 3, "stub.keystorePassword", "changeit");
        String seed = arg(args, 4, "stub.seed", "stubs/server/seed.json");

        StandInServer server = start(httpPort, httpsPort, Paths.get(keystore), password, Paths.get(seed));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.err.println("http=" + server.httpPort() + " https=" + server.httpsPort());
        System.out.println("READY");
        System.out.flush();
    }

    private static String arg(String[] args, int index, String property, String dflt) {
        if (args.length > index && !args[index].isEmpty()) return args[index];
        return System.getProperty(property, dflt);
    }

    static StandInServer start(int httpPort, int httpsPort, Path keystore, String password, Path seedFile) throws Exception {
        Store store = Store.load(seedFile);
        ImageHost images = new ImageHost(store, System.getProperty("stub.imageBaseUrl", "https://images2.classifieds.example/"));
        images.seedImages();

        Http.Router router = new Http.Router();
        new ClassifiedsApi(store, images).register(router);
        new UpdateService(store).register(router);
        images.register(router);

        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        HttpServer http = null;
        String host = System.getProperty("stub.host", "127.0.0.1");
        if (httpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(host, httpPort), 64);
            http.createContext("/", router);
            http.setExecutor(pool);
        }
        HttpsServer https = null;
        if (httpsPort >= 0) {
            https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
            https.createContext("/", router);
            https.setExecutor(pool);
        }
        if (http != null) http.start();
        if (https != null) https.start();
        return new StandInServer(http, https, pool);
    }

    private static SSLContext sslContext(Path keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }
}
