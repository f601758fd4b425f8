/*
 * One handler serves every path under / on 127.0.0.1. A body whose first int is not 90001, that
 * ends early, or that names an unknown operation gets a 400 with no body. Otherwise the reply is a
 * header echoing the operation, followed by that operation's answer, and answer runs under the
 * same lock as the accessors the tests call.
 */
package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's online score service, not the service itself: an HTTP server on
 * 127.0.0.1 that reads each request as the game's ScoreClient writes it (a preamble with the
 * player's user id, then the operation and its arguments) and answers it from what it has been
 * sent: registered nicknames per user id, submitted scores and ratings, all in memory. The games
 * it recommends are the ones it is started with.
 *
 * Run: java stubs/scoreserver/ScoreServer.java [port [recommended game ...]]
 */
public final class ScoreServer implements HttpHandler {

    private final Map<String, String> nicknames = new HashMap<String, String>();
    private final List<String[]> scores = new ArrayList<String[]>();
    private final List<Integer> ratings = new ArrayList<Integer>();
    private final String[] recommended;
    private HttpServer server;

    public ScoreServer(String[] recommended) {
        this.recommended = recommended;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String[] games = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), games, 0, games.length);
        new ScoreServer(games).start(port);
        System.out.println("score server on http://127.0.0.1:" + port + "/");
    }

    public ScoreServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Gives the user id its nickname, as a registration does. */
    public synchronized void register(String userId, String nickname) {
        nicknames.put(userId, nickname);
    }

    /** Records a score of the player with this nickname, as a submission does. */
    public synchronized void addScore(String nickname, int score) {
        scores.add(new String[] {nickname, String.valueOf(score)});
    }

    public synchronized String nickname(String userId) {
        return nicknames.get(userId);
    }

    public synchronized List<Integer> ratings() {
        return new ArrayList<Integer>(ratings);
    }

    public synchronized List<String[]> scores() {
        return new ArrayList<String[]>(scores);
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        try {
            if (in.readInt() != 90001) {
                throw new IOException("not a game request");
            }
            String userId = in.readUTF();
            in.readInt(); // device id
            in.readInt(); // game id
            in.readUTF(); // language
            in.readInt();
            in.readInt();
            String op = in.readUTF();
            // the answer's header, which the game skips
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF(op);
            out.writeInt(0);
            answer(op, userId, in, out);
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private synchronized void answer(String op, String userId, DataInputStream in, DataOutputStream out)
            throws IOException {
        String nickname = nicknames.get(userId);
        if (op.equals("LookupUserProp")) {
            in.readUTF();
            // -40: this user id has no nickname yet
            out.writeInt(nickname != null ? 1 : -40);
            out.writeUTF(nickname != null ? nickname : "");
        } else if (op.equals("REGISTERUSER")) {
            String name = in.readUTF().trim();
            boolean taken = nicknames.containsValue(name) && !name.equals(nickname);
            if (name.length() == 0 || taken) {
                out.writeInt(-1);
                out.writeUTF(taken ? "The name " + name + " is taken." : "No name given.");
            } else {
                register(userId, name);
                out.writeInt(1);
                out.writeUTF("Welcome, " + name + "!");
            }
        } else if (op.equals("addHighScore")) {
            int score = in.readInt();
            in.readUTF();
            in.readUTF(); // the game's statistics
            if (nickname == null) {
                out.writeInt(-1);
                out.writeUTF("Register first.");
            } else {
                addScore(nickname, score);
                int rank = rank(score);
                out.writeInt(rank);
                out.writeUTF(nickname + ": " + score + " points, rank " + rank + ".");
            }
        } else if (op.equals("getHighScore")) {
            in.readInt();
            int count = in.readInt();
            in.readUTF();
            List<String[]> table = sorted();
            int shown = Math.min(count, table.size());
            int own = 0;
            for (int i = 0; i < table.size() && own == 0; i++) {
                if (table.get(i)[0].equals(nickname)) {
                    own = i + 1;
                }
            }
            out.writeInt(shown);
            out.writeUTF("high scores");
            out.writeInt(0);
            out.writeInt(own);
            out.writeInt(0);
            out.writeInt(shown);
            for (int i = 0; i < shown; i++) {
                out.writeInt(i + 1);
                out.writeUTF(table.get(i)[0]);
                out.writeInt(Integer.parseInt(table.get(i)[1]));
                out.writeUTF("");
            }
        } else if (op.equals("RATEGAME")) {
            int rating = in.readInt();
            boolean valid = rating >= 1 && rating <= 10;
            if (valid) {
                ratings.add(Integer.valueOf(rating));
            }
            out.writeInt(valid ? 1 : 0);
        } else if (op.equals("M7RecommendGame")) {
            out.writeInt(recommended.length);
            if (recommended.length > 0) {
                out.writeInt(recommended.length);
                for (int i = 0; i < recommended.length; i++) {
                    out.writeUTF(recommended[i]);
                }
            }
        } else {
            throw new IOException("unknown operation " + op);
        }
    }

    /** The scores, best first. */
    private List<String[]> sorted() {
        List<String[]> table = new ArrayList<String[]>(scores);
        table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return table;
    }

    private int rank(int score) {
        int rank = 1;
        for (int i = 0; i < scores.size(); i++) {
            if (Integer.parseInt(scores.get(i)[1]) > score) {
                rank++;
            }
        }
        return rank;
    }
}
