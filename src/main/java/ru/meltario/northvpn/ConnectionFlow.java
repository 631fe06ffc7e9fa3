/*
 * Picks the next connection step from four flags. A pending connect wins, then resume, then
 * activation, and otherwise a code is needed.
 */
package ru.meltario.northvpn;

final class ConnectionFlow {
    enum Step { CONNECT, RESUME, ACTIVATE, NEED_CODE }

    static Step step(boolean hasPendingConnect, boolean hasSession,
                     boolean hasKey, boolean hasServer) {
        if (hasPendingConnect) return Step.CONNECT;
        // A session resumes unless a key exists without a server, e.g. session, key and no server
        // falls through to ACTIVATE.
        if (hasSession && (!hasKey || hasServer)) return Step.RESUME;
        if (hasKey) return Step.ACTIVATE;
        return Step.NEED_CODE;
    }

    private ConnectionFlow() {
    }
}
