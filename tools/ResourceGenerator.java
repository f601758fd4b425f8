/*
 * Generates every resource file the game loads into the directory given as the first argument,
 * each generator writing binary or image files with the helpers at the end of the class. main sets
 * the shared static dir before any other call because open, write and png all resolve names
 * against it. The text step fills two parallel string arrays from one id table and streams them
 * out as banks. The image and sheet steps pair each placeholder PNG with its frame (.dat) and
 * animation (.ani) data or with palettes cut from indexed PNGs. The map step writes each tile set
 * with tiles before its .map and .trg files.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in the formats its loaders read: the English and French text
 * banks and the language list, the sine table, blank placeholder art (PNG sheets with their .dat
 * frames and .ani animations, indexed images with their .pal palettes), the tile maps of the hub
 * and the levels, and silent MIDI music. Run from the project root:
 * java tools/ResourceGenerator.java src/main/resources
 */
public class ResourceGenerator {

    /**
     * Output directory shared by every writer; null until main assigns it, so the generators only
     * work when called through main.
     */
    static File dir;

    /**
     * Needs args[0]; with no argument the array access throws before anything is written. Existing
     * files of the same names are overwritten.
     */
    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        // mkdirs also creates missing parent folders and does nothing if the directory already
        // exists.
        dir.mkdirs();
        texts();
        languages();
        sine();
        images();
        sheets();
        maps();
        music();
    }

    // ---- text banks: u8 page count, s16 strings per page, then every string as UTF ----

    /** The two banks, English and French, written from one table of ids. */
    static final String[] TEXT = new String[220];
    static final String[] TEXT_FR = new String[220];

    /**
     * Stores one id's English and French text at the same slot of both banks.
     */
    static void t(int id, String english, String french) {
        // Masking with 0xffff drops the 65536 that page-1 ids carry, so 65642 (0x1006A) lands at
        // slot 106 and 65742 at slot 206; page-0 ids and 219 are unchanged. The result must stay
        // below 220 or the store throws.
        TEXT[id & 0xffff] = english;
        TEXT_FR[id & 0xffff] = french;
    }

    static void texts() throws IOException {
        // Pre-filling with "" turns every unset id (5, 14, 38 and others) into an empty string;
        // writeUTF would throw a NullPointerException on a null slot.
        Arrays.fill(TEXT, "");
        Arrays.fill(TEXT_FR, "");
        // page 0 (0..105): soft keys, loading, menus in play, awards, level intros, hints
        t(0, "OK", "OK"); t(1, "Yes", "Oui"); t(2, "No", "Non"); t(3, "Back", "Retour");
        t(4, "Menu", "Menu"); t(6, "^", "^"); t(7, "Help", "Aide"); t(8, "Exit", "Quitter");
        t(9, "Sound: on", "Son : oui"); t(10, "Sound: off", "Son : non");
        t(11, "How to play", "Comment jouer"); t(12, "Controls", "Commandes");
        t(13, "Pick a level in the hub and reach its star scores. Every level played makes the world greener.",
            "Choisis un niveau sur la carte et atteins ses scores d'étoiles. Chaque niveau joué rend le monde plus vert.");
        t(15, "Arrows or 2, 4, 6, 8 move, 5 or fire acts. $0 pauses the game.",
            "Flèches ou 2, 4, 6, 8 pour bouger, 5 ou feu pour agir. $0 met le jeu en pause.");
        String[] awards = {"First steps", "Tree hugger", "Recycler", "Power saver", "Clean air",
            "Wind rider", "Sun catcher", "Ice breaker", "Star collector", "Hint reader", "Explorer",
            "Champion", "Quick learner", "Eco hero", "Bronze medal", "Silver medal", "Gold medal", "Green master"};
        String[] awardsFr = {"Premiers pas", "Ami des arbres", "Recycleur", "Économe", "Air pur",
            "Cavalier du vent", "Attrape-soleil", "Brise-glace", "Chasseur d'étoiles", "Lecteur d'astuces",
            "Explorateur", "Champion", "Élève rapide", "Héros vert", "Médaille de bronze",
            "Médaille d'argent", "Médaille d'or", "Maître vert"};
        for (int i = 0; i < awards.length; i++) {
            // The 18 award names take ids 16 to 33.
            t(16 + i, awards[i], awardsFr[i]);
        }
        t(35, "Paused", "Pause"); t(36, "Resume", "Reprendre"); t(37, "End level", "Finir le niveau");
        t(39, "End this level?", "Finir ce niveau ?"); t(40, "Quit level", "Quitter le niveau");
        t(41, "Leave for the main menu?", "Revenir au menu principal ?");
        t(43, "Well done! The world is a little greener.", "Bravo ! Le monde est un peu plus vert.");
        t(44, "Great work! Keep going.", "Beau travail ! Continue.");
        t(45, "Amazing! The planet thanks you.", "Génial ! La planète te remercie.");
        t(47, "This level is locked.", "Ce niveau est fermé.");
        t(48, "Finish more levels to open this one.", "Finis d'autres niveaux pour ouvrir celui-ci.");
        t(49, "Bounce the balls into the clouds with the skater.",
            "Fais rebondir les balles dans les nuages avec le skateur.");
        t(50, "Press keys 1 to 9 to close the leaking pipes.",
            "Appuie sur les touches 1 à 9 pour fermer les tuyaux qui fuient.");
        t(51, "Turn the wind turbines toward the wind.", "Tourne les éoliennes face au vent.");
        t(52, "Throw the waste into the right bins.", "Jette les déchets dans les bonnes poubelles.");
        t(53, "Shoot ice at the barrels before they reach the water.",
            "Tire de la glace sur les barils avant qu'ils touchent l'eau.");
        t(54, "Catch the seeds and plant the trees.", "Attrape les graines et plante les arbres.");
        t(55, "Send the people to the right transport.", "Envoie les gens vers le bon transport.");
        t(56, "Catch the creatures before the hoover does.", "Attrape les créatures avant l'aspirateur.");
        t(57, "Stars at $0, $1 and $2 points.", "Étoiles à $0, $1 et $2 points.");
        t(58, "One star! Go on?", "Une étoile ! Continuer ?");
        t(59, "Two stars! Go on?", "Deux étoiles ! Continuer ?");
        t(60, "Three stars! Go on?", "Trois étoiles ! Continuer ?");
        t(61, "New record: $0", "Nouveau record : $0");
        t(62, "Not enough for the next star.", "Pas assez pour l'étoile suivante.");
        t(63, "Score: $0", "Score : $0"); t(64, "Total score", "Score total");
        t(67, "A bonus level is open!", "Un niveau bonus est ouvert !");
        t(68, "Choose a level.", "Choisis un niveau."); t(69, "Hint:", "Astuce :");
        // Thirty-two numbered hints fill ids 70 to 101, from "Hint 1" at 70 to "Hint 32" at 101.
        for (int i = 70; i <= 101; i++) {
            t(i, "Hint " + (i - 69) + ": play calmly and watch the bar.",
                "Astuce " + (i - 69) + " : joue calmement et surveille la barre.");
        }
        t(102, "High scores", "Meilleurs scores"); t(103, "..", "..");
        t(105, "Press each key from 1 to 9.", "Appuie sur chaque touche de 1 à 9.");
        // page 1 (106..218)
        t(65642, "Press any key", "Appuie sur une touche");
        // The ids from here to 65742 are masked by t to slots 107 to 206 of page 1.
        t(65643, "Turn sound on? ($0)", "Activer le son ? ($0)");
        t(65644, "Keep sound on? ($0)", "Garder le son ? ($0)");
        t(65647, "Awards", "Trophées"); t(65648, "Options", "Options");
        t(65649, "More games", "Autres jeux"); t(65650, "Language", "Langue");
        t(65651, "Reset progress", "Effacer la partie");
        t(65652, "Reset all progress?", "Effacer toute la partie ?"); t(65653, "About", "À propos");
        t(65654, "$0 version $1 by $2", "$0 version $1 par $2");
        t(65656, "Leave for more games?", "Partir vers d'autres jeux ?");
        t(65657, "Really quit?", "Vraiment quitter ?");
        String[] levels = {"Piñata skate", "Pipe fixer", "Wind farm", "Waste sorting", "Ice raft",
            "Reforest", "Transport", "Hoover hunt"};
        String[] levelsFr = {"Piñata en skate", "Tuyaux percés", "Parc éolien", "Tri des déchets",
            "Radeau de glace", "Reboiser", "Transports", "Chasse à l'aspirateur"};
        for (int i = 0; i < levels.length; i++) {
            // Level names: 65658 to 65665 map to slots 122 to 129, in the order of the levels
            // array.
            t(65658 + i, levels[i], levelsFr[i]);
        }
        for (int i = 0; i < awards.length; i++) {
            // Award messages reuse both name arrays at 65666 to 65683, slots 130 to 147, one per
            // award in the same order.
            t(65666 + i, "Award: " + awards[i] + ".", "Trophée : " + awardsFr[i] + ".");
        }
        t(65684, "Welcome to the green world!", "Bienvenue dans le monde vert !");
        t(65685, "Pick a level to begin.", "Choisis un niveau pour commencer.");
        t(65686, "Continue", "Continuer"); t(65687, "Enter your name", "Entre ton nom");
        t(65688, "Green Challenge", "Green Challenge");
        t(65689, "The save failed.", "L'enregistrement a échoué.");
        t(65690, "Could not connect.", "Connexion impossible.");
        t(65691, "Registration failed.", "L'inscription a échoué.");
        t(65692, "Community", "Communauté"); t(65693, "Game lobby", "Salon de jeu");
        t(65694, "Register", "S'inscrire");
        t(65696, "Recommended games", "Jeux conseillés"); t(65697, "Rate the game", "Noter le jeu");
        t(65698, "Try: ", "Essaie : ");
        t(65699, "No recommendations now.", "Aucun conseil pour le moment.");
        t(65700, "Thanks for rating: $0", "Merci pour ta note : $0");
        t(65701, "Score not sent.", "Score non envoyé."); t(65702, "Score sent.", "Score envoyé.");
        for (int i = 0; i < 10; i++) {
            // Counts down: slot 167 (65703) holds "10" and slot 176 holds "1".
            t(65703 + i, String.valueOf(10 - i), String.valueOf(10 - i));
        }
        t(65713, "Community", "Communauté"); t(65714, "Register", "S'inscrire");
        t(65716, "Registration failed.", "L'inscription a échoué.");
        t(65717, "Could not connect.", "Connexion impossible.");
        t(65718, "Send your score?", "Envoyer ton score ?"); t(65719, "Rate this game", "Noter ce jeu");
        t(65720, "Please wait...", "Patiente..."); t(65722, "Register", "S'inscrire");
        t(65723, "Name", "Nom"); t(65724, "PIN", "Code"); t(65725, "High scores", "Meilleurs scores");
        t(65726, "High scores unavailable.", "Scores indisponibles.");
        t(65727, "Rating not sent.", "Note non envoyée.");
        t(65728, "No high scores yet.", "Pas encore de scores."); t(65729, "Welcome", "Bienvenue");
        t(65730, "Welcome back", "Bon retour"); t(65731, "Play offline", "Jouer hors ligne");
        t(65732, "Your rank: $0", "Ton rang : $0"); t(65733, "No rank yet.", "Pas encore de rang.");
        t(65734, "Play", "Jouer"); t(65736, ". ", ". ");
        for (int i = 0; i < 5; i++) {
            // Slots 201 to 205 hold "5" down to "1".
            t(65737 + i, String.valueOf(5 - i), String.valueOf(5 - i));
        }
        t(65742, "No recommendations now.", "Aucun conseil pour le moment.");
        // page 2 (219): in-game
        t(219, "Go!", "Partez !");
        // Both banks are written only after all ids are set, so each holds all 220 slots in id
        // order.
        bank("text_en.utf8", TEXT);
        bank("text_fr.utf8", TEXT_FR);
    }

    /**
     * Writes the header and then every slot as a writeUTF string (a two-byte length and modified
     * UTF-8 bytes); a string over 65535 encoded bytes throws UTFDataFormatException.
     */
    static void bank(String name, String[] texts) throws IOException {
        DataOutputStream out = open(name);
        // Three pages of 106, 113 and 1 strings; they sum to 220, the length of the arrays, so the
        // counts must change together with the table.
        out.writeByte(3);
        out.writeShort(106);
        out.writeShort(113);
        out.writeShort(1);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i]);
        }
        out.close();
    }

    /** The languages: the count of code characters (two a language), then each name and code. */
    static void languages() throws IOException {
        // Names and codes alternate, each as a length-prefixed writeUTF string.
        DataOutputStream out = open("langs.utf8");
        out.writeShort(4);
        out.writeUTF("English");
        out.writeUTF("en");
        out.writeUTF("Français");
        out.writeUTF("fr");
        out.close();
    }

    /** A quarter of the sine wave, sin(k * 2 pi / 256) * 65536 for k 0..63, little-endian. */
    static void sine() throws IOException {
        DataOutputStream out = open("sin.bin");
        for (int k = 0; k < 64; k++) {
            // k stays below 64, so the angle stays below pi/2 and v stays under 65536, fitting two
            // bytes; for k = 32, sin(pi/4) * 65536 rounds to 46341 (0xB505).
            int v = (int) Math.round(Math.sin(k * 2 * Math.PI / 256) * 65536);
            // The low byte goes first: 46341 is written as 0x05 then 0xB5. Nothing beyond bit 15
            // is written.
            out.writeByte(v & 0xff);
            out.writeByte(v >> 8 & 0xff);
        }
        out.close();
    }

    // ---- images ----

    static void images() throws IOException {
        // Flat-colour placeholders; solid fills the whole image with one opaque colour.
        png("iplay.png", solid(64, 32, 0x2b6f3b));
        png("splash.png", solid(176, 208, 0x9fd27f));
        png("title.png", solid(176, 40, 0x2b6f3b));
        // the hub's world: an indexed image recoloured from grey (palette 0) to green (palette 9)
        byte[] mw = indexed(176, 208, 0x808080, 0x606060);
        // The hub image is written as the raw PNG bytes from indexed, so its palette is the grey
        // pair of palette 0.
        write("mw.png", mw);
        // The hub gets one uncentred frame the size of the whole image and an empty animation
        // list.
        sheetFiles("mw", 176, 208, 1, false, new String[0]);
        for (int p = 0; p < 10; p++) {
            // Each step darkens grey by 4 and brightens green by 12: p = 0 gives 0x808080 and
            // border 0x606060, matching mw.png, and p = 9 gives grey 0x5c and green 0xec, so no
            // channel leaves 0..255.
            int grey = 0x80 - p * 4;
            int green = 0x80 + p * 12;
            // Only the palette of each rendered image is kept: a two-entry PLTE with the inside
            // colour and a border 0x20 darker per channel.
            write("mw_pal" + p + ".pal", palette(indexed(176, 208, grey << 16 | green << 8 | grey,
                    (grey - 0x20) << 16 | (green - 0x20) << 8 | (grey - 0x20))));
        }
    }

    /**
     * Opaque ARGB image filled with rgb; new Color(rgb) ignores any high byte, so alpha is always
     * 255.
     */
    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** An indexed PNG of two colours: the frame in the first, its border in the second. */
    static byte[] indexed(int w, int h, int inside, int border) throws IOException {
        // One bit per pixel and two entries: index 0 holds the inside colour and index 1 the
        // border; the casts keep the low byte of each channel.
        IndexColorModel model = new IndexColorModel(1, 2,
                new byte[] {(byte) (inside >> 16), (byte) (border >> 16)},
                new byte[] {(byte) (inside >> 8), (byte) (border >> 8)},
                new byte[] {(byte) inside, (byte) border});
        // A new binary image starts at index 0 everywhere, so every pixel not repainted below has
        // the inside colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, model);
        // Only the top and bottom rows get the border; setRGB maps the opaque colour to the
        // palette entry that equals it, index 1.
        for (int x = 0; x < w; x++) {
            img.setRGB(x, 0, 0xff000000 | border);
            img.setRGB(x, h - 1, 0xff000000 | border);
        }
        // Encoded in memory so callers can both save the PNG and cut its palette out of the same
        // bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** The PLTE chunk of a PNG as a .pal holds it: length, type, colours, CRC. */
    static byte[] palette(byte[] png) {
        // Starts after the eight-byte PNG signature; i must be at least 4 so the length field
        // before the chunk type can be read.
        for (int i = 8; i < png.length - 4; i++) {
            if (png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E') {
                // The chunk length is the big-endian integer in the four bytes before the type.
                int len = (png[i - 4] & 0xff) << 24 | (png[i - 3] & 0xff) << 16 | (png[i - 2] & 0xff) << 8 | (png[i - 1] & 0xff);
                // Copies length (4) + type (4) + data (len) + CRC (4); for the two-colour palettes
                // here len is 6, giving 18 bytes.
                return Arrays.copyOfRange(png, i - 4, i + 8 + len);
            }
        }
        // Reached when the bytes hold no palette chunk.
        throw new IllegalStateException("no PLTE");
    }

    // ---- sheets: 128 frames of size x size, centred on their anchor, and named animations ----

    static void sheets() throws IOException {
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        sheet("hud", 0x2b6f3b, digits);
        sheet("dlg", 0x3060c0, new String[] {"shocked", "party"});
        // Builds names "0m" to "24m".
        String[] meters = new String[25];
        for (int i = 0; i < 25; i++) {
            meters[i] = i + "m";
        }
        sheet("me", 0x8b5a2b, meters);
        sheet("pf", 0xd04020, new String[] {"fire"});
        sheet("mi", 0xe0c040, new String[] {"icon", "hl", "book"});
        sheet("pu", 0xc0c0c0, new String[0]);
        sheet("ptcl", 0xffffff, new String[] {"arrow1_1", "arrow1_2", "arrow1_3", "arrow1_4", "arrow1_5",
            "arrow1_6", "arrow1_7", "arrow1_8", "arrow1_9", "smokeparticle", "frostparticle",
            "startwinkle1", "startwinkle2", "bluespark1", "bluespark2"});
        sheet("w3s", 0x4080ff, new String[] {"barrel1destroyed", "barrel1ice", "barrel1normal",
            "barrel1splash", "barrel2destroyed", "barrel2ice", "barrel2normal", "barrel2splash", "bomb",
            "bombexplosion", "bombice", "bombsplash", "duck", "duck1", "duck2", "duck3", "duckice",
            "duckwaves", "explosion", "flake", "flakeice", "flakesplash", "hat", "hatice", "hatsplash",
            "heli1", "heli2", "helibelly", "ice", "icesplash", "penguin", "penguinwalk", "seamine",
            "seamineexplosion", "seaminefrozen", "splash"});
        sheet("asc", 0xff80c0, new String[] {"ball", "cloud1", "cloud1exp", "cloud2", "cloud2exp",
            "cloud3", "cloud3exp", "coin", "hardhat", "hardhathit", "heart", "lightning", "pigbounce",
            "pigfall", "pigfly", "pigpop", "pigrun", "pinatafly", "pinatapop", "puff", "puff2",
            "puffstar", "rainbow", "rainfall", "skate", "skatemove", "solar1", "solar2", "solar3",
            "solar4", "splash", "sun", "zapleft", "zapright"});
        String[] play = {"apple", "applefall", "babe", "bag", "bagfall", "baghold", "banana", "binidle",
            "binlick", "boat", "bottle", "bottlefall", "bottlehold", "bulge", "bulge0", "bulge1", "bulge2",
            "bulge3", "bulge4", "bulge5", "bulge6", "bulge7", "bulge8", "bulge9", "burnt", "bus", "cabbage",
            "can", "canfall", "cow", "fill", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6", "granny",
            "gush", "hartbulge", "jar", "jarfall", "jarhold", "jumper", "jumperfall", "jumperhold", "man",
            "plane", "raise", "ready", "splash", "stream", "throw", "train", "tree", "truck", "truckbump",
            "wind", "windbulge"};
        // The four play sheets share one animation list and differ only in colour.
        sheet("cto", 0x60a030, play);
        sheet("ct", 0x308020, play);
        sheet("rub", 0x806040, play);
        sheet("cc", 0x4040a0, play);
        sheet("car", 0xa02020, new String[] {"bike", "bus", "car", "coach", "house", "train", "truck"});
        sheet("fxs", 0xa0a0a0, new String[] {"smoke"});
        sheet("ppl", 0xffc080, new String[0]);
        sheet("cols", 0x40c040, new String[0]);
        sheet("wind", 0x80c0ff, new String[] {"cloud1", "cloud2", "l0", "l1", "l2", "l3", "l4",
            "lightning1", "lightning2", "lit", "tut", "wnd"});
        sheet("wac", 0x606060, new String[] {"hammer"});
        sheet("ds", 0x2060a0, new String[] {"ab", "ag", "aoff", "aon", "bad", "cracking", "dh1", "dh2",
            "dh3", "jet", "open", "ref", "sh1", "th1", "th2", "th3"});
        sheet("aca", 0xc080ff, new String[] {"burp", "burp2", "fart1", "fart2", "hooversuck", "plug",
            "shootingstardust"});
        sheet("acb", 0x80ff80, new String[] {"ufo1", "ufo2"});
        sheet("acp", 0xff0000, new String[0]);
        sheet("acd", 0xffff80, new String[0]);
        // level 13's bins, recoloured by three palettes
        byte[] cc = indexed(16, 16, 0x4040a0, 0x202060);
        write("cc.png", cc);
        write("cc_blue.pal", palette(cc));
        write("cc_white.pal", palette(indexed(16, 16, 0xe0e0e0, 0x808080)));
        write("cc_default.pal", palette(indexed(16, 16, 0x40a040, 0x206020)));
    }

    /** Entries an animation needs where its callers index it: the rest have one. */
    static int entries(String name) {
        // Returns the entry count for a name; any name not tested here gets 1.
        if (name.equals("icon")) {
            return 40;
        }
        if (name.equals("ref")) {
            return 6;
        }
        if (name.equals("lit")) {
            return 5;
        }
        if (name.equals("hl")) {
            return 2;
        }
        // "bus" and "train" appear both in the play list and the car sheet, so they get four
        // entries on every sheet that names them.
        if (Arrays.asList("bus", "car", "coach", "train", "truck").contains(name)) {
            return 4;
        }
        return 1;
    }

    static void sheet(String name, int rgb, String[] animations) throws IOException {
        // Every sheet gets a 16 x 16 flat PNG except cc, whose PNG is the indexed image written at
        // the end of sheets.
        if (!name.equals("cc")) {
            png(name + ".png", solid(16, 16, rgb));
        }
        // Every sheet has 128 frames of 16 x 16, centred.
        sheetFiles(name, 16, 16, 128, true, animations);
    }

    /**
     * .dat: frame count, a short, origin bytes, per frame offset (centred on the anchor, or at
     * it), size and source as shorts, then one composite of frames 0 and 1. .ani (empty where a
     * sheet has none): per animation its name, loop count (1: plays once), and per entry a frame
     * and its time in ms.
     */
    static void sheetFiles(String name, int w, int h, int frames, boolean centred, String[] animations) throws IOException {
        // Every value is big-endian, as DataOutputStream writes it.
        DataOutputStream out = open(name + ".dat");
        // Frame count, then a zero short, then width and height as single bytes, so w and h must
        // stay below 256.
        out.writeShort(frames);
        out.writeShort(0);
        out.writeByte(w);
        out.writeByte(h);
        for (int i = 0; i < frames; i++) {
            // Centred frames get an offset of minus half the size: 16 gives -8, 8; the hub image
            // of 176 x 208 stays at 0, 0.
            out.writeShort(centred ? -w / 2 : 0);
            out.writeShort(centred ? -h / 2 : 0);
            out.writeShort(w);
            out.writeShort(h);
            // Source position 0, 0: every frame is cut from the top-left corner of the image.
            out.writeShort(0);
            out.writeShort(0);
        }
        // One composite of two frames, frame 0 and frame 1.
        out.writeShort(1);
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(1);
        out.close();
        // The same stream variable is reused for the .ani file after the .dat file is closed.
        out = open(name + ".ani");
        out.writeShort(animations.length);
        for (int a = 0; a < animations.length; a++) {
            out.writeUTF(animations[a]);
            // Loop count 1 for every animation.
            out.writeByte(1);
            // For a sheet of 128 frames, icon's 40 entries use frames 0 to 39; each entry lasts
            // 150 ms.
            int n = entries(animations[a]);
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                // The modulo keeps frame numbers inside the sheet when an animation has more
                // entries than frames; with one frame every entry is frame 0.
                out.writeShort(i % frames);
                out.writeShort(150);
            }
        }
        out.close();
    }

    // ---- tile maps: 16 px tiles, one 11 x 13 layer (176 x 208 px) ----

    /** Tile kinds: 0 ground, 1 path, 2 path and target, 3 target. */
    static final int[] TILE_TYPES = {0x00, 0x01, 0x21, 0x20};
    /**
     * Colour of each kind's tile in the tile image, in the same order as TILE_TYPES.
     */
    static final int[] TILE_COLOURS = {0x9fd27f, 0xc8b070, 0xe09040, 0x4060c0};
    /** Levels 7 and 12: ground, road, a target and its three fills, switches east and south. */
    static final int[] DIST_TILE_TYPES = {0x00, 0x01, 0x21, 0x21, 0x21, 0x21, 0x05, 0x11};
    /**
     * One colour per entry of DIST_TILE_TYPES; both arrays must have the same length because tiles
     * uses the length of types for both.
     */
    static final int[] DIST_TILE_COLOURS = {0x9fd27f, 0xc8b070, 0xe09040, 0xe0a050, 0xe0b060, 0xe0c070, 0xb8a060, 0xa89050};

    static void maps() throws IOException {
        // Indexed [row][column]: 13 rows of 11 tiles, all 0.
        int[][] empty = new int[13][11];
        tiles("mnu");
        map("mnu", 1, empty, new int[][][] {{}});
        tiles("fb");
        map("fb", 1, empty, new int[][][] {{}});
        // level 9: region 0 holds the raft's row, 1-4 are freeze stages, 5 a formation of kinds
        tiles("w3");
        // Six regions; regions 1 to 4 are empty arrays and get no records.
        map("w3", 6, empty, new int[][][] {{{5, 10, 0, 0, 0, 0, 0, 0, 0}}, {}, {}, {}, {},
            {{3, 4, 0, 0, 0, 0, 1, 0, 1}, {7, 4, 0, 0, 0, 1, 0, 1, 0}}});
        // level 4: the skater's start, then clouds (kind 19 plain, 20 with a pig; tier 1)
        tiles("solar");
        map("solar", 2, empty, new int[][][] {{{5, 11, 0, 0, 0, 0, 0, 0, 0}},
            {{3, 3, 0, 0, 19, 1, 0, 0, 0}, {8, 3, 0, 0, 20, 1, 0, 0, 0}}});
        // level 8: nine holes on a 3 x 3 grid, slots 1 to 9
        tiles("dam");
        int[][] holes = new int[9][];
        for (int i = 0; i < 9; i++) {
            // Hole i sits at column 2 + 3 * (i % 3), row 4 + 3 * (i / 3): hole 0 at (2, 4), hole 4
            // at (5, 7), hole 8 at (8, 10).
            holes[i] = new int[] {2 + 3 * (i % 3), 4 + 3 * (i / 3), 0, 0, 3, i + 1, 1, 0, 0};
        }
        map("dam", 1, empty, new int[][][] {holes});
        // level 15: the hoover's start
        tiles("aim");
        map("aim", 1, empty, new int[][][] {{{5, 6, 0, 0, 0, 0, 0, 0, 0}}});
        // level 6: per side a spawn at the right, a path leftwards, a tree at the left and a truck
        tiles("cattile");
        int[][] cat2 = new int[13][11];
        int[][] cat2Records = new int[9][];
        for (int side = 0; side < 3; side++) {
            // The sides use rows 3, 7 and 11, and each gets a full path row of tile 1.
            int row = 3 + 4 * side;
            Arrays.fill(cat2[row], 1);
            cat2Records[3 * side] = new int[] {10, row, 0, 0, 0, side, 0, 0, 0};
            cat2Records[3 * side + 1] = new int[] {0, row, 0, 0, 7, side, 0, 0, 0};
            cat2Records[3 * side + 2] = new int[] {5, row + 1, 0, 0, 1, side, 0, 0, 0};
        }
        // Nine records in the single region, three per side.
        map("cat2", 1, cat2, new int[][][] {cat2Records});
        // level 13: per side a spawn at the left, a conveyor rightwards over a drop zone (path and
        // target) to a truck, and a bin
        tiles("cat4");
        int[][] cat4 = new int[13][11];
        int[][] cat4Records = new int[9][];
        for (int side = 0; side < 3; side++) {
            int row = 3 + 4 * side;
            Arrays.fill(cat4[row], 1);
            // Columns 6 and 7 of each row become tile 2, path and target.
            cat4[row][6] = 2;
            cat4[row][7] = 2;
            cat4Records[3 * side] = new int[] {0, row, 0, 0, 0, side, 0, 0, 0};
            // The fifth value is the kind; the seventh repeats the side.
            cat4Records[3 * side + 1] = new int[] {10, row + 1, 0, 0, 2, side, side, 0, 0};
            cat4Records[3 * side + 2] = new int[] {10, row, 0, 0, 1, side, 0, 0, 0};
        }
        map("cat4", 1, cat4, new int[][][] {cat4Records});
        // levels 7 and 12: a spawn, a road, and a switch (key 1) that sends what comes down the
        // road south to a dead end, or on east to a building (7) or a windmill (12) at its end
        tiles("disttile", DIST_TILE_TYPES, DIST_TILE_COLOURS);
        // Set up for level 7, then extended for level 12 below.
        int[][] road = new int[13][11];
        Arrays.fill(road[6], 1);
        // Tile 7 is the south switch entry of DIST_TILE_TYPES (0x11).
        road[6][5] = 7;
        // The east end of the road is a target tile.
        road[6][10] = 2;
        for (int y = 7; y < 10; y++) {
            road[y][5] = 1;
        }
        // The south branch runs down column 5 from row 7 to the target at row 10.
        road[10][5] = 2;
        int[] spawn = {0, 6, 0, 0, 0, 0, 0, 0, 0};
        // Both levels share these two records; the switch stands at (5, 6) on the road.
        int[] roadSwitch = {5, 6, 20, 0, 3, 1, 0, 0, 0};
        // Must come before the loop below changes road, because map reads the layer only while
        // writing.
        map("dist2", 1, road, new int[][][] {{spawn, roadSwitch, {10, 6, 0, 0, 2, 0, 0, 0, 0}}});
        // level 12: the windmill beside the road's end sends its lightning south down a second
        // road to a town (kind 6), that uses up its power
        for (int y = 8; y < 11; y++) {
            // Adds the second road down column 10; row 7 there stays ground for the windmill
            // record at (10, 7).
            road[y][10] = 1;
        }
        // The second road ends in a target at row 11.
        road[11][10] = 2;
        // Written from the same road array, so dist4 includes everything dist2 has plus the new
        // column.
        map("dist4", 1, road, new int[][][] {{spawn, roadSwitch, {10, 7, 16, 0, 5, 2, 0, 0, 0},
            {9, 11, 0, 0, 6, 2, 0, 0, 0}}});
    }

    /**
     * The tile set: .dat with 64 tile numbers, each of one of the kinds and drawn with its
     * kind's tile of the .png (levels write tile numbers past the kinds, for switches and fills).
     */
    static void tiles(String path) throws IOException {
        tiles(path, TILE_TYPES, TILE_COLOURS);
    }

    static void tiles(String path, int[] types, int[] colours) throws IOException {
        // Number of kinds; tile numbers beyond it wrap around to them.
        int n = types.length;
        // Always 64 tile numbers, whatever the number of kinds.
        int entries = 64;
        DataOutputStream out = open(path + ".dat");
        out.writeByte(16);
        out.writeByte(16);
        out.writeShort(entries);
        for (int i = 0; i < entries; i++) {
            // Tile i has kind types[i % n]: with four kinds tile 7 is kind 0x20, with the eight
            // road kinds tile 7 is 0x11.
            out.writeByte(types[i % n]);
        }
        out.writeShort(entries);
        for (int i = 0; i < entries; i++) {
            // Each tile number is drawn with image tile i % n, followed by a zero byte.
            out.writeByte(i % n);
            out.writeByte(0);
        }
        // Two empty counts close the tile set file.
        out.writeShort(0);
        out.writeShort(0);
        out.close();
        // One row of 16 x 16 tiles, one per kind, left to right.
        BufferedImage img = new BufferedImage(16 * n, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < n; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(16 * i, 0, 16, 16);
        }
        g.dispose();
        png(path + ".png", img);
    }

    /**
     * .map: header, every region showing layer 0, the layer's tiles, no strips or cells. .trg: no
     * triggers or labels, then the regions' records (x, y, direction, b6, kind, four attributes).
     */
    static void map(String source, int regions, int[][] layer, int[][][] records) throws IOException {
        // Each header field is a fixed byte or short; only the region count varies.
        DataOutputStream out = open(source + ".map");
        out.writeShort(regions);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(0x01);
        out.writeByte(4);
        out.writeByte(11);
        out.writeByte(13);
        out.writeByte(0);
        out.writeShort(0);
        out.writeByte(0);
        out.write(new byte[3]);
        // One zero byte per region: each region shows layer 0.
        out.write(new byte[regions]);
        // Rows first, so layer[y][x] is column x of row y; values above 255 keep only their low
        // byte.
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 11; x++) {
                out.writeByte(layer[y][x]);
            }
        }
        // No strips and no cells.
        out.writeShort(0);
        out.writeShort(0);
        out.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream anim = new DataOutputStream(bytes);
        // The offset table has regions + 1 shorts, so the first record block starts right after
        // it.
        int offset = 2 * (regions + 1);
        // Each slot holds the byte offset of its region's block, or 0 when the region has no
        // records; the last slot is 0 whenever records has no more entries than regions. For w3
        // the table is 14 bytes, region 0 sits at 14 (2 + 9 bytes), region 5 at 25 and regions 1
        // to 4 are 0.
        for (int r = 0; r <= regions; r++) {
            boolean has = r < records.length && records[r].length > 0;
            anim.writeShort(has ? offset : 0);
            if (has) {
                // A block is a count short plus nine bytes per record.
                offset += 2 + 9 * records[r].length;
            }
        }
        // Blocks follow in region order, matching the offsets computed above; empty regions write
        // nothing.
        for (int r = 0; r < records.length; r++) {
            if (records[r].length > 0) {
                anim.writeShort(records[r].length);
                for (int i = 0; i < records[r].length; i++) {
                    for (int k = 0; k < 9; k++) {
                        // Every record must have nine values; each is written as its low byte.
                        anim.writeByte(records[r][i][k]);
                    }
                }
            }
        }
        // Zero triggers and zero labels come first.
        out = open(source + ".trg");
        out.writeShort(0);
        out.writeShort(0);
        // The size lets a reader take the record table as one block.
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        out.close();
    }

    // ---- music: an empty standard MIDI file ----

    static void music() throws IOException {
        // The same bytes are written to every track below, so all eight files are silent.
        byte[] silent = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        String[] tracks = {"carbon2", "carbon4", "energy2", "energy3", "energy4", "reforest2", "waste1", "waste3"};
        for (int i = 0; i < tracks.length; i++) {
            write(tracks[i] + ".mid", silent);
        }
    }

    /**
     * The stream is unbuffered, so each write goes straight to the file; callers close it.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    /**
     * Writes bytes as they are, replacing any existing file.
     */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /**
     * Encodes the image as PNG into dir.
     */
    static void png(String name, BufferedImage img) throws IOException {
        ImageIO.write(img, "png", new File(dir, name));
    }
}
