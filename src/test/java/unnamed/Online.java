package unnamed;

import scoreserver.ScoreServer;

/** The game online: the score service's stand-in on this machine and the JAD that points at it. */
final class Online {
    static final String USER = "player-1";

    static String[] jad(int port, String community) {
        return new String[] {"OPERATORCOMMUNITY: " + community, "UNITYENTRYPOINT: http://127.0.0.1:" + port + "/score",
            "UNITYUSERID: " + USER, "UNITYDEVICEID: 1"};
    }

    /** Starts the game against the server, answers the sound question and waits for its first online screen. */
    static Phone start(ScoreServer server, String community) throws Exception {
        Phone phone = Phone.start(jad(server.port(), community));
        phone.waitForScreen(1);
        phone.press('5');
        return phone;
    }

    /** A registered player: from the welcome (31) on to the main menu, where Community is offered. */
    static Phone toMainMenu(ScoreServer server, String community) throws Exception {
        Phone phone = start(server, community);
        phone.waitForScreen(31);
        phone.press(Phone.LSK);
        phone.waitForScreen(5);
        phone.press('5');
        phone.waitForScreen(6);
        return phone;
    }
}
