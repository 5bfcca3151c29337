/*
 * Holds, per thread, the cubes whose sandbox is open and one kept connection per cube. Callers
 * open a cube, hand in its connection with initOlapConnection, and fetch that connection while
 * isSandboxEnv is true. Closing the cube closes its connection, and the thread's context is
 * discarded once no cube is open.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * The OLAP sandbox of the current thread: while a cube's sandbox is open, every query and write of
 * the thread on that cube goes through one sandbox connection, kept until the sandbox is closed.
 */
public class OlapSandBoxContext {

    /**
     * Each thread gets its own instance, created on its first get, so neither the set nor the map
     * is shared across threads.
     */
    private static final ThreadLocal<OlapSandBoxContext> CONTEXT = ThreadLocal.withInitial(OlapSandBoxContext::new);

    private final Set<String> openCubes = new HashSet<>(4);

    private final Map<String, OlapConnection> connections = new HashMap<>(4);

    private OlapSandBoxContext() {
    }

    public static OlapSandBoxContext get() {
        return CONTEXT.get();
    }

    /**
     * Opening only marks the cube; no connection exists until one is handed in.
     */
    public void openSandBoxEnv(String cubeNum) {
        openCubes.add(cubeNum);
    }

    /**
     * Ends the cube's sandbox and closes its connection.
     */
    public void closeSandBoxEnv(String cubeNum) {
        openCubes.remove(cubeNum);
        OlapConnection connection = connections.remove(cubeNum);
        if (connection != null) {
            connection.close();
        }
        // After the last open cube closes, the next get on this thread returns a fresh, empty
        // context.
        if (openCubes.isEmpty()) {
            CONTEXT.remove();
        }
    }

    public boolean isSandboxEnv(String cubeNum) {
        return openCubes.contains(cubeNum);
    }

    /**
     * Keeps the connection as the cube's sandbox connection unless one is kept already; a
     * connection not kept is closed.
     */
    public void initOlapConnection(String cubeNum, OlapConnection connection) {
        OlapConnection kept = connections.putIfAbsent(cubeNum, connection);
        // Passing the already kept connection again leaves it open; a different connection is
        // closed at once.
        if (kept != null && kept != connection) {
            connection.close();
        }
    }

    public OlapConnection getOlapConnection(String cubeNum) {
        // Returns null when no connection is kept for the cube.
        return connections.get(cubeNum);
    }
}
