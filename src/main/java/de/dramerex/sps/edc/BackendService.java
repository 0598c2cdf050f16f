/*
 * Runs a small HTTP backend whose settings come from a properties file, named by the first
 * argument or else by the BACKEND_SERVICE_CONFIG environment variable. main first loads that file
 * and stops if it cannot. It then finds the directory holding the JAR, which is used as the base
 * for the default sink and source directories. It reads the port, lets a second argument override
 * it, and registers the status, receiver, sink and source handlers on one server before starting
 * it.
 */
package de.dramerex.sps.edc;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import de.dramerex.sps.edc.handler.ReceiverHandler;
import de.dramerex.sps.edc.handler.SinkHandler;
import de.dramerex.sps.edc.handler.StatusHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class BackendService {
    public static void main(String[] args) {
        System.out.println("BackendService");
        System.out.println("--------------");

        String properties_path = System.getenv("BACKEND_SERVICE_CONFIG");
        System.out.println("Properties path (env): " + properties_path);

        // A non-empty first argument takes precedence over the environment variable, and an empty
        // string counts as no argument.
        if (args.length > 0 && !Objects.equals(args[0], "")) {
            System.out.println("args 0 not null");
            properties_path = args[0];
            System.out.println("Properties path (args): " + properties_path);
        }

        // A missing path, missing file, directory or unreadable file each ends the process with
        // exit status 0, so the code below always has a loaded Properties object.
        if (properties_path == null) {
            System.out.println("Properties path is null! Exiting backend-service.");
            System.exit(0);
        }

        Properties properties = null;
        File f = new File(properties_path);
        if (f.exists() && !f.isDirectory()) {
            try (InputStream input = new FileInputStream(properties_path)) {
                properties = new Properties();
                properties.load(input);

            } catch (IOException io) {
                io.printStackTrace();
                System.out.println("Could not read properties file! Exiting backend-service.");
                System.exit(0);
            }
        } else {
            System.out.println("Could not find properties file! Exiting backend-service.");
            System.exit(0);
        }

        // If locating the code source throws, jarPath stays empty and the defaults become
        // /blobstorage/sink and /blobstorage/source. If there is no parent directory, jarPath
        // keeps the code-source path itself.
        String jarPath = "";
        try {
            // Holt den Pfad der aktuellen JAR-Datei
            jarPath = BackendService.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            // Erstellt ein File-Objekt für die JAR-Datei
            File jarFile = new File(jarPath);

            // Holt das übergeordnete Verzeichnis
            File parentDir = jarFile.getParentFile();

            if (parentDir != null) {
                // Gibt den absoluten Pfad des übergeordneten Verzeichnisses aus
                jarPath = parentDir.getAbsolutePath();

                System.out.println("Absolute path to JAR directory: " + jarPath);
            } else {
                System.out.println("Could not get absolute path to JAR directory. No parent directory found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // read properties
        int port = Integer.parseInt(properties.getProperty("port", "4000"));

        String sinkPath = properties.getProperty("sink.path");
        String sourcePath = properties.getProperty("source.path");

        // A missing or empty sink.path falls back to the JAR directory. For example, a JAR in
        // /opt/app gives /opt/app/blobstorage/sink.
        if (sinkPath == null || sinkPath.isEmpty()) {
            System.out.println("Sink path from properties is empty. Using default path relative to JAR.");
            sinkPath = jarPath + "/blobstorage/sink";
        } else {
            System.out.println("Sink path from properties is not empty. Overwriting default path.");
        }

        System.out.println("Sink path: " + sinkPath);

        // Same fallback rule as for the sink, using blobstorage/source.
        if (sourcePath == null || sourcePath.isEmpty()) {
            System.out.println("Source path from properties is empty. Using default path relative to JAR.");
            sourcePath = jarPath + "/blobstorage/source";
        } else {
            System.out.println("Source path from properties is not empty. Overwriting default path.");
        }

        System.out.println("Source path: " + sourcePath);


        // second argument overrides the port from the properties
        if (args.length > 1 && !Objects.equals(args[1], "")) {
            // This runs after the properties are read, so the second argument beats the port
            // property and its default of 4000. A non-numeric value makes parseInt throw before
            // any server is created.
            System.out.println("args 1 not null - overwrite port from properties, using " + args[1] + " instead");
            port = Integer.parseInt(args[1]);
        }

        // A bind failure, such as a port already in use, surfaces as a RuntimeException and ends
        // main before any handler is registered.
        HttpServer server = createHttpServer(port);

        // handlers
        server.createContext("/alive", new StatusHandler());
        server.createContext("/receiver", new ReceiverHandler());
        // Each POST body is written to the file data inside sinkPath.
        server.createContext("/sink", new SinkHandler(sinkPath));
        // SimpleFileServer's handler requires an absolute path to an existing directory and
        // rejects anything else with an exception. A relative source.path therefore stops startup
        // here.
        server.createContext("/source", SimpleFileServer.createFileHandler(Path.of(sourcePath)));

        // No executor is set, so the server's default executor handles requests.
        server.start();
        System.out.println("Server started on port " + port);
    }

    private static HttpServer createHttpServer(int port) {
        try {
            return HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new RuntimeException("Unable to start server on port " + port, e);
        }
    }

    /**
     * Builds a server that only serves files below rootDirectory and logs each request at INFO
     * level.
     */
    private static HttpServer createFileServer(int port, String rootDirectory) {
        return SimpleFileServer.createFileServer(new InetSocketAddress(port), Path.of(rootDirectory), SimpleFileServer.OutputLevel.INFO);
    }
}
