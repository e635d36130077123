package server;

/**
 * Starts both stand-in servers: the app server (content.xml appServer) and the dash server
 * (manifest meta-data spark.dashURL). Arguments: app port (default 8085), dash port (default 8086),
 * data file (default stubs/server/appserver-data.json). Runs until the process is stopped.
 */
public final class Servers {
    private Servers() {
    }

    public static void main(String[] args) throws Exception {
        int appPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        int dashPort = args.length > 1 ? Integer.parseInt(args[1]) : 8086;
        AppServer.main(new String[] {Integer.toString(appPort), args.length > 2 ? args[2] : AppServer.DEFAULT_DATA});
        DashServer.main(new String[] {Integer.toString(dashPort)});
        Thread.currentThread().join();
    }
}
