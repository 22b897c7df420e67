/*
 * GameServerStub: a plain stand-in for the game's server. The game server itself is not rebuilt
 * here; this stub only answers each request the client sends, from a little state and data of its
 * own (accounts and characters held in memory, lost when it stops).
 *
 * Run:   java -cp target/classes:XZ_JAR GameServerStub [port]   (XZ_JAR: org.tukaani:xz, for type 1)
 *        (or -Dstub.port=N; the argument wins over the property; default 7777)
 * It listens on 127.0.0.1 only. Tests can use start(0), getPort() and stop().
 *
 * Frames, both directions, big-endian: a 16-byte header (int total length including the header,
 * int session id, short type, short sequence, int timestamp) and then the body. A reply carries
 * the sequence of its request and the request's type; pushes would carry sequence 0. The
 * timestamp is the server's seconds since it started. Strings are modified UTF-8 with a 2-byte
 * length (DataOutputStream.writeUTF). The client drops frames with an empty body, so every reply
 * has at least one body byte.
 *
 * Requests answered:
 *   2   login            -> byte rc; 0: int sessionId, short n + n bytes key table (n = 0 when the
 *                           login's key version is the stand-in's; else the client installs the
 *                           table, then logs in again); 1: UTF "empty account"
 *   102 resource         (int key, byte status, short n + n event bytes: byte 9, short sequence,
 *                           int key, op ...) -> int key, byte status (0 found, 1 no such key),
 *                           short n + n bytes of the resource as stored (type 1 LZMA-packed),
 *                           short n + n event bytes of the request, echoed
 *   110 character list   -> character list
 *   108 create character -> byte rc; 0: character list; 2 "name taken"; 3 "too many characters";
 *                           4 "empty name" (1 "not logged in" before a login); the request:
 *                           UTF name, byte class + 1, byte gender + 1
 *   109 pick character   -> byte rc; 0: long id, UTF name, byte level, int x, int y, short map;
 *                           1 "no such character"
 *   201 heartbeat        -> long server time in ms
 *   208 move             (int owner id, short x, short y, byte direction, short 0) -> no reply;
 *                           the player's place is kept and 233 goes to the others on the map
 *   211 battle           (short monster owner id, int target, short value) -> byte rc (0 the
 *                           monster is on the map, 1 no such monster), UTF text
 *   220 talk             (byte kind, int owner id) -> push 220: int owner id, UTF the unit's line
 *                           (nothing for a unit that does not talk), and for a shop keeper the
 *                           int id of its shop (the client then asks for its goods with 1100),
 *                           for the Keeper the two indices of its service
 *   1504 settings        (int flag mask: bit 1 names shown, bit 2 other players shown) -> no
 *                           reply; kept with the character and sent again in 230
 *   911 idle notice      -> no reply
 * The shops (SHOPS: each a keeper, a currency and goods) and the player's gold (stat 22;
 * the client adds stat 23, never sent here, to it):
 *   1100 shop goods      (int shop id, int action: 0 the goods list) -> byte rc (0; 1 no such
 *                           shop or action, nothing more), int shop id, UTF shop name, byte
 *                           currency (1 gold), int 0 (the client leaves it unused), byte n, n goods
 *                           as Record.readItem reads them: byte goods id, UTF name, int item code,
 *                           short count a purchase gives, int price, UTF description, byte level,
 *                           byte 0, byte 0, byte 1 (height), byte -1 (body place), int 0 (no stats)
 *   1101 trade           (byte set: 0 buy, 1 sell; byte n; n x (int shop id, the goods id as a
 *                           byte (buy) or the bag place as an int (sell), short count)) -> byte
 *                           n done (0: refused), short n + n bytes compiled rich text: what was
 *                           bought or sold for how much, else why not (too little gold, the bag
 *                           full, no such goods or item, an item the shop does not take). A buy
 *                           costs price x count and puts count x the goods' count in the bag (on
 *                           its stack of the same name, else a free place); the shop pays half the
 *                           price for an item sold. After a trade: push 235 (gold), push 600.
 *   1102 question        (byte what: 0 goods of the shop last opened, 1 an item of the bag; byte
 *                           goods id or bag place) -> byte rc (0; 1 none: the client says so
 *                           itself), UTF the goods' name, price and description, or what the
 *                           shop pays for the item
 * Push 235 stats of the player: int owner id, byte 3, 3 mask bytes (low first: bit 22), int gold;
 * sent after the map pushes, after each trade and after a sale from the bag (1267).
 *   1001 chat line       (byte mode; mode 2 (whisper): long target character id; then the line:
 *                           a plain line, UTF starting with '/' (text 178), or short n + n bytes
 *                           of ScrollPanel markup) -> no reply; push 240 to every player on the
 *                           map (modes 0 and 1: the stand-in has one map, so both channels reach
 *                           the same players) or, for mode 2, to the target and the sender; a
 *                           line with no text is not relayed
 * The bag (table 1, 12 places) and the equipment (table 2, 16 body places) of the picked
 * character (a new one has potions, a sword, a helmet of level 2 and worn-down boots; 100 gold):
 *   600 tables           (byte table, byte category; both 0 here) -> the tables body: byte 0,
 *                           UTF header ("" none), byte n tables, each byte table, byte size, byte
 *                           count, count x (int field mask, byte place, byte 1 + the fields of the
 *                           mask in bit order (Record.readItemFields) | byte 0 empty). Also pushed
 *                           after the map pushes and after every change below.
 *   601 item page        (byte kind: 1/2 + byte place of table 1/2; 7 + short count + byte bag
 *                           place) -> byte rc (0; 1 no such item), byte kind, [kinds 1/2: byte
 *                           place], short n + n bytes compiled rich text (compiledText)
 *   602 item act         (byte action, byte table, byte place [action 1: int count]): 1 drop
 *                           count, 2 use one, 3 equip a bag item at its body place (the item
 *                           there goes to the bag place), 4 take off to the first free bag place
 *                           -> byte 0 | byte 1, UTF reason, byte 0 (level too low, bag full);
 *                           after a change, push 235 of the look (looks()) to the others on the map
 *   604 hand-in offer    (long owner id of the unit) -> byte 1, byte category (6 tradable: only
 *                           the Guide, owner 1, takes items) | byte 0, UTF text
 *   605 hand in          (long owner id, int category, byte n, n x (byte bag place, byte count))
 *   1267 sell            (byte n, n x (byte bag place, byte count)): tradable items go (a sale
 *                           pays their price times the count) -> byte 1, UTF what happened |
 *                           byte 0, UTF "nothing taken"; after a sale: push 235 (gold), push 600
 * A player's profile (from the stand-in's characters: the members of a player are the
 * characters of its account, id their place there, with their level):
 *   309 profile          (long character id, byte view: 0 details, 1 members, 2 pet; view 2: long
 *                           pet id) -> byte view (Record.readProfile); view 0: byte 1 + UTF name,
 *                           the attributes as GameUnit.applyStats reads them (byte 3, 3 mask
 *                           bytes low first: bits 0 level and 22 gold, two ints), the 232 look
 *                           bytes with byte 15 the level; byte 1 + int character id, byte title
 *                           (class byte, one-based), five UTF texts (account name, "x y" place,
 *                           the character's name, "", ""), int gold; byte 0 (no pet stats).
 *                           View 1: byte 1, the look bytes, byte n, n x (byte id, short level,
 *                           UTF name). View 2 when the character's pet of that id follows it:
 *                           byte 2, byte 0, byte 0, byte 1 + the pet's stats (below).
 *                           No such character or pet: byte 1, byte 0 (the client says there is
 *                           no such profile)
 *   310 picture          (long character id of the last 309, byte member id) -> byte 0, byte
 *                           member id, short n + n bytes a blank 16x16 PNG | byte -1, UTF "no
 *                           such member"
 *   307 level-up         (no body; the client's level rose) -> int owner id, byte level, as the
 *                           reply and as a push to the other players on the map
 * Parties of at most five players (the leader first; a party ends when one is left).
 * Requests with no reply answer with pushes; member bodies are long id, UTF name, byte level,
 * byte class:
 *   800 invitations      -> the 268 body (the invitations this player holds)
 *   801 ask to join      (int party id) -> no reply; 269 to the party's leader (refused: a
 *                           party that is full or unknown, an asker in a party)
 *   802 askers           -> byte n, n x (member body, byte 0): the askers of the leader's party
 *   803 invite           (long player id) -> no reply; 268 to the player invited (refused: the
 *                           player is in a party, the inviter's party is full, or not its leader)
 *   804 answer an asker  (long player id, byte 1 take | 0 turn away) -> no reply; 265 to the
 *                           members when taken
 *   805 answer an invite (long inviter id, byte 1 yes | 0 no) -> no reply; 268 to the answerer
 *                           (the invitation is gone); a yes joins the inviter's party (made
 *                           then when the inviter has none): 265 to every member
 *   808 remove           (long player id: the sender leaves, or the leader kicks) -> long that
 *                           id; 266 to the other members and the one removed
 *   812 make leader      (long member id; the leader only) -> long the new leader; 267 to the
 *                           other members
 *   816 parties          -> byte n, n x (int party id, UTF leader name, byte members, byte 0,
 *                           byte leader's level)
 * Quests (QUESTS: each a giver, objectives to talk to or meet a unit a number of times, a
 * reward, a follow-up) and each character's quest state: offered (3), in progress (2), done (1),
 * turned in (no more listed or offered); the client's Task constants OFFERED, IN_PROGRESS
 * and DONE name 3, 2 and 1. A quest as the client reads it (NetworkClient.readTask): byte
 * level, UTF name, [short n + n bytes details], int reward, short map, byte n objectives, each
 * UTF name, byte count needed, byte count done. Details are compiled rich text (compiledText):
 * the name, each objective with its counts, the reward, whether it is tracked.
 *   502 quest list       (int owner id: 0 the player's quests, else an NPC's offers; sent
 *                           without a sequence) -> 502 (sequence 0): short n, n x (int id, byte
 *                           state, [state 3: int the id of a quest it replaces, -1 here], the
 *                           quest without details); for an NPC its quests the player has not had,
 *                           which become offered (nothing is sent when there are none). Talking
 *                           to an NPC (220) pushes the same 502 for that NPC.
 *   500 take up          (int quest id; an offered one) -> byte rc (1: int id, UTF reason), int
 *                           id, short n + n bytes compiled text, int reward, short map, byte n
 *                           objectives (UTF name, byte count needed), byte n + n int ids of quests
 *                           dropped (the offer that this one excludes)
 *   501 abandon          (int quest id; an offer is declined) -> byte rc, int id, UTF reason
 *                           ("" when done), [rc 0: byte n + n int ids of other quests dropped, none
 *                           here]; the quest may be offered again
 *   503 details          (int quest id) -> byte rc (0, 46 the quest is tracked; 1 no such quest,
 *                           nothing more), int id, short n + n bytes details
 *   504 turn in          (int quest id; a done one) -> byte rc (1: int id, UTF reason), int id,
 *                           short n + n bytes compiled text, int follow-up id (0 none), [byte
 *                           state, the follow-up with details: it comes in progress and tracked];
 *                           the character's level goes up by one: push 235 (stat 0, the level)
 *   506 track            (int quest id, int flag: 1 track, 0 stop) -> int id, int flag kept (0 for
 *                           a quest the player does not have)
 * Push 250 quest progress, after a talk (220) or a battle (211) that counts for an objective in
 * progress: byte n, n x (int id, byte state (1 once every objective is done), byte n pairs, n x
 * (byte objective number from 1, byte count done), short n + n bytes compiled text: the
 * objective's count, or that the quest is done), byte n + n int ids of quests dropped (none).
 * Pets: each character has two (Pup with skills Bite and Howl, Kit with Scratch), at
 * most one following it. A pet's stats as Record.readStats reads them: byte 5, mask bytes 07 00
 * 28 00 3C (low first), int level (field 0), int 100 (1), int experience (2), int health (19),
 * int 1 resting | 0 following (21), int animation key 61120 (34), int palette 0 (35), byte n +
 * short n + n skills (short id, short cost, byte type, byte level, byte state 1 ready, byte 0,
 * UTF name, short 0), UTF name (37). After a pick: push 235 (int owner id, byte 4, mask bytes 00
 * 00 00 20: bit 29, long pet id, the stats) for each pet, and 236 of the pet that follows.
 *   1803 summon/withdraw (long pet id, byte 1 summon | 0 withdraw) -> byte 0, long pet id, the
 *                           stats | byte 1, UTF reason (no such pet; no health). A summon rests
 *                           the pet that followed (235 of it first) and pushes 236 to every
 *                           player on the map; a withdraw pushes 234 with the pet's owner id
 *   1806 pet skill       (long pet id, long target id, short skill id) -> byte 0, UTF what
 *                           happened, long pet id, the stats (the skill's level +1, experience
 *                           +50; 100 makes a level) | byte 1, UTF reason (no such skill; the pet
 *                           is not out)
 * The mall menu (MALL: per type 0-4 a discount and entries), the server's prompt and the
 * web address. Nothing here is paid: an answer that would buy something is told it is not paid.
 *   1300 mall menu       (byte type) -> byte rc (0; 1 no such type, nothing more), byte type,
 *                           byte discount (percent of the full price, read in tenths: 85 is 8.5; 0
 *                           none), byte n, n x (int
 *                           entry id, UTF name and price)
 *   1109 mall entry      (int entry id, byte type) -> the prompt, as NetworkClient.handlePrompt
 *                           reads it: long, long (a 16-byte token the stand-in keeps), short n +
 *                           n bytes compiled text (the entry, its price, the question); an
 *                           unknown entry is logged and not answered
 *   1215 prompt answer   (byte 1 yes | 0 no, long, long the token; no sequence) -> no reply;
 *                           push 285: yes "not paid" (the stand-in takes no payment; nothing is
 *                           bought), no "declined", an unknown token "no such prompt"
 *   1361 web address     (byte type) -> UTF an address on this machine,
 *                           http://127.0.0.1:<port>/mall/<type>, served by the stand-in's own
 *                           page server (a plain page: this stand-in takes no payment)
 * Push 285 a text to show: short n + n bytes compiled text.
 * The service of the Keeper (SERVICES: the NPC, its two indices, four page texts, the
 * entries of page 4 with their price in gold, the units it offers). Talking to the Keeper (220)
 * ends its line with the two indices (byte, byte); the client opens page 1 with 606.
 *   606 page             (byte page 1-4, byte index, byte index) -> pages 1-3: byte 0, byte
 *                           kind (1 with an action, 2 without), short n + n bytes compiled text
 *                           (unknown indices: byte 1, the client shows its own message); page
 *                           4: byte 4, the two indices, byte n entries (0 for unknown indices),
 *                           n x (UTF name, int entry id, short n + n bytes compiled text: its
 *                           price and what it does)
 *   607 page action      (byte page, the two indices; page 4: int entry id, byte step: 4 ask, 5
 *                           confirm) -> byte 1, UTF reason (no such entry, too little gold, no
 *                           action on the page) | byte 0, then pages 1-3: byte 1 (the action can
 *                           be run again), short n + n bytes compiled text; page 4 step 4: byte
 *                           4, UTF the question (the entry, its price); step 5: byte 5, UTF what
 *                           was done; the price is paid (push 235 gold)
 *   1807 units offered   (long owner id of the NPC) -> byte 0, byte n units (0: the NPC offers
 *                           none), n x (UTF name, int unit id, short animation key of its
 *                           preview, short n + n bytes compiled text)
 *   1808 take a unit     (long owner id, int unit id) -> byte 0 (the client closes its windows),
 *                           short n + n bytes compiled text: the unit taken | byte 1, the text
 *                           "no such unit" (the windows stay); the character rides it (look byte
 *                           17: the first unit offered 0, the others 0x40 large), push 235 of the
 *                           look to the others on the map
 * The record browser: RECORDS, two categories (0 and 1) of records, each with a key
 * (long), title, author, a line of text, a rating (0 none, else 1-5) and how often rated, the
 * data attached, the player it was given to and how often it was used; shared by all players.
 * A page holds 5 records. A summary: int category, long key, int times rated, UTF title.
 *   1200 category list   (byte category, short page) -> byte n on the page (0: an empty or
 *                           unknown category, nothing more), short page (the last one when the
 *                           one asked is past it), short pages, n summaries
 *   1207 search by name  (UTF name, int category, byte type: 0 titles that contain the name,
 *                           case aside, int page, short cache time, unused here) -> byte n (0:
 *                           no match, nothing more), int page, int pages, n summaries
 *   1202 open            (long key) -> the record as Record.readMessage reads it: UTF the
 *                           player it was given to (else the author), byte rating, byte 5 (the
 *                           most), int times rated, byte 1 data attached | 0, UTF title, short n
 *                           + n bytes the data, long key, byte 1 given to another player than
 *                           the one asking | 0; it becomes this connection's record opened. An
 *                           unknown key is logged and not answered
 *   1201 players         (long key, byte action: 0 the players it can go to) -> byte action,
 *                           byte n, n x (byte 0, byte level, int 0, long character id, UTF name):
 *                           every character but the asker's; other actions: byte action, byte 0
 *   1203 act             (long key, byte action: 0 use) -> byte 1 (the client closes the
 *                           record's page), byte 0, short n + n bytes compiled text: the use
 *                           counted | byte 0, byte 0, the text: no such record or action
 *   1204 search by text  (UTF text) -> byte n matches, short n + n bytes compiled text: "title:
 *                           line" of each record whose line contains the text (case aside), or
 *                           that none does
 *   1205 rate            (long key, byte rating 1-5) -> byte 1, short n + n bytes compiled
 *                           text, byte 0 (the field rated), byte rating (kept; times rated +1) |
 *                           byte 0, the text: no such record or a rating outside 1-5
 *   1206 delete          (no body) -> byte 1, the text: the record opened last is gone | byte
 *                           0, the text: no record open
 *   1208 attach          (short n + n bytes) -> byte 1: kept as the data of the record opened
 *                           last | byte 0, UTF "no record open"
 *   1209 give            (long character id, byte type of its row of 1201) -> long that id,
 *                           short n + n bytes compiled text: the record opened last is given to
 *                           that character; no record open or no such character: logged, not
 *                           answered
 * Any other type is logged and not answered.
 *
 * Pushes (sequence 0) on the map, after a 109 pick: 230 the map, then 231 for each NPC and
 * monster, 232 for each other player on the map (and 232 of the new player to them); 233 a
 * player moved; 234 a player left (connection closed or another pick); 240 a chat line.
 *   230 map    short map id, int the player's owner id, short width, short height (pixels),
 *              int flag mask, then four blocks (short n + n bytes): the cell map (a byte a
 *              16x8 cell by rows: 0 free, 16 wall, 3/6/9/12 slopes), the scenery table
 *              (short count, short n, n 15-byte entries: short index, byte draw type, byte 0,
 *              byte palette, int animation key, byte frame, byte state bits, short x, short y;
 *              sorted by x), the scenery spans (n times short x, y, width, height) and the
 *              placed-object shapes (15 bytes each: int animation key, byte frame, byte width
 *              in cells, byte draw type, short left, top, width, height; one here, a crate)
 *   231 unit   short x, short y, int owner id, int animation key, short shape, byte direction,
 *              byte kind bit (0 NPC, 2 monster, 8 placed object of that shape), UTF name,
 *              UTF label, byte palette
 *   232 player short x, short y, UTF name, int colour, UTF label, int owner id, long id,
 *              byte direction, 20 look bytes (0 tone, 1-2 outfit and its variant, 3 hat, 4-7 parts,
 *              16 skin, 17 mount (bit 0x40 large), 255 none; 18-19 the morph: 65535 none, or the
 *              placeholder avatar 61120 for a character created with class byte 2 or more; this
 *              stand-in sends GameCharacter.look(): the outfit and the hat as body places 2 and 1
 *              are worn, the mount taken at the Keeper's),
 *              byte marked, int group (-1 none)
 *   233 move   int owner id, short x, short y
 *   234 leave  int owner id
 *   240 chat   long sender id, UTF sender name, byte 1 plain (then UTF the line) or 0 markup
 *              (then short n + n bytes as the sender compiled them)
 *   236 pet    int the pet's owner id, long pet id, UTF name, byte 0, long the owner's character
 *              id, int animation key, byte palette (Player.readPet); 232 of a player is
 *              followed by 236 of its pet; 234 with the pet's owner id takes it off
 * Party pushes, to a party's members unless said:
 *   265 party  int party id, UTF name (the leader's), long leader id, byte n + n member bodies
 *   266 gone   long the member removed (the removed member's own id to that member)
 *   267 leader long the new leader
 *   268 invitations  byte n, n x (long inviter id, UTF name, byte level, byte 0, byte class)
 *   269 askers changed  byte 0 (to the leader; the leader asks 802 again)
 * 232's group is the player's party id.
 * A player's owner id is its character id.
 *
 * Character list: byte count, then per character: long id, byte level, byte classType,
 * byte auto (0/1), UTF name.
 *
 * Key table (keyTable()): the bundled /keys read from the class path, its version one higher,
 * and one more key, NEW_KEY (type 5), in its extra keys and its entries; last, ANIM_KEY, an
 * animation in the next free animation slot that no install fetches (the client loads it on
 * demand when the unit Wanderer, which uses it, comes near). 36566 (type 1) is a 16x16 image
 * here, in image slot 2 (the image pack 16113 moves to slot 3), which ANIM_KEY draws. A resource
 * is the bundled file /<hex key> when there is one, else the file stubs/data/<hex key> (made by
 * tools/DataGen.java); type 1 keys are packed per request in the LZMA "alone" format with the
 * size known (org.tukaani:xz).
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameServerStub {

    public static final int DEFAULT_PORT = 7777;
    static final int HEADER_LENGTH = 16;
    static final int MAX_BODY = 204800;
    static final int MAX_CHARACTERS = 4;
    static final int START_X = 160;
    static final int START_Y = 160;
    static final short START_MAP = 1;

    static final short T_LOGIN = 2;
    static final short T_CREATE = 108;
    static final short T_PICK = 109;
    static final short T_LIST = 110;
    static final short T_HEARTBEAT = 201;
    static final short T_IDLE = 911;
    static final short T_MOVE = 208;
    static final short T_BATTLE = 211;
    static final short T_TALK = 220;
    static final short T_SETTINGS = 1504;
    static final short P_MAP = 230;
    static final short P_UNIT = 231;
    static final short P_PLAYER = 232;
    static final short P_MOVE = 233;
    static final short P_LEAVE = 234;
    static final short T_CHAT = 1001;
    static final short P_CHAT = 240;
    static final int MAP_WIDTH = 480;
    static final int MAP_HEIGHT = 640;
    static final int PLACEHOLDER_AVATAR = 61120;
    static final int SCENERY_ANIMATION = 16144;
    /** The map's NPCs, monsters and placed objects: owner id, kind bit, x, y, name, line (null: no
     * talk); a placed object (kind bit 8) shows shape 0 of the map's shape table */
    static final short T_MALL = 1300;
    static final short T_MALL_ENTRY = 1109;
    static final short T_ANSWER = 1215;
    static final short T_ADDRESS = 1361;
    static final short P_TEXT = 285;
    /** The mall's types 0-4, each a discount (percent of the full price; 0 none) and its
     * entries: id, name, price in gold */
    static final Object[][][] MALL = {
        {{85}, {101, "Potion pack", 20}, {102, "Map scroll", 35}},
        {{0}, {201, "Red hat", 120}, {202, "Blue cape", 150}, {203, "Boots", 90}},
        {{90}, {301, "Double experience, 1 hour", 60}},
        {{0}, {401, "Pet food", 15}, {402, "Pet collar", 75}},
        {{70}, {501, "Bag place", 200}},
    };
    static final Object[][] UNITS = {
        {1, 0, 224, 120, "Guide", "Welcome."},
        {2, 2, 288, 248, "Slime", null},
        {3, 8, 96, 400, "Crate", null},
        {4, 3, 320, 120, "Trader", "Have a look."},
        {9, 3, 384, 120, "Keeper", "How may I serve?"},
        // Out of the first view, with an animation of its own (last; the others have the
        // placeholder avatar), which the client fetches when the unit comes near.
        {12, 0, 400, 224, "Wanderer", "I came from afar.", GameServerStub.ANIM_KEY},
    };
    /** Scenery: x, y of each object, sorted by x */
    static final int[][] SCENERY = {{64, 96}, {128, 320}, {352, 200}};
    static final short T_RESOURCE = 102;
    static final short T_LEVEL_UP = 307;
    static final short T_PROFILE = 309;
    static final short T_PICTURE = 310;
    static final short T_TABLES = 600;
    static final short T_DETAILS = 601;
    static final short T_ACT = 602;
    static final short T_OFFER = 604;
    static final short T_HAND_IN = 605;
    static final short T_SELL = 1267;
    static final short T_SHOP = 1100;
    static final short T_TRADE = 1101;
    static final short T_QUESTION = 1102;
    static final short P_STATS = 235;
    /** The service requests, and the services: the NPC's owner id, the two indices, the
     * texts of pages 1-3 (page 2 has no action), the entries of page 4 (id, name, price in gold,
     * what it does), the units offered (id, name, preview animation key: bundled animations,
     * the default 52586 and the main 28924, description) */
    static final short T_PAGE = 606;
    static final short T_PAGE_ACTION = 607;
    static final short T_UNITS = 1807;
    static final short T_TAKE_UNIT = 1808;
    static final Object[][] SERVICES = {
        {9, 3, 1, new String[] {"The stable looks after mounts.", "Mounts rest here at night.",
            "Ask about your mount's health."},
            new Object[][] {{11, "Rest", 10, "A night's rest for your mount."},
                {12, "Grooming", 25, "Your mount brushed and fed."}},
            new Object[][] {{21, "Pony", 52586, "A calm pony."}, {22, "Horse", 28924, "A quick horse."}}},
    };
    /** The pets */
    static final short T_PET_ACTIVE = 1803;
    static final short T_PET_SKILL = 1806;
    static final short P_PET = 236;
    /** The quest requests, the progress push, and the quest states as the client's Task
     * constants name them (DONE, IN_PROGRESS, OFFERED); 0 a quest turned in */
    static final short T_QUEST_UPDATE = 500;
    static final short T_QUEST_ABANDON = 501;
    static final short T_QUEST_LIST = 502;
    static final short T_QUEST_DETAILS = 503;
    static final short T_QUEST_TURN_IN = 504;
    static final short T_QUEST_TRACK = 506;
    static final short P_QUEST_PROGRESS = 250;
    static final int Q_TURNED_IN = 0;
    static final int Q_DONE = 1;
    static final int Q_IN_PROGRESS = 2;
    static final int Q_OFFERED = 3;
    /** The quests: id, name, giver's owner id (0: only given as a follow-up), follow-up id
     * (0 none), the offer that taking it up withdraws (0 none), level, reward, then objectives,
     * each: kind (0 talk to, 1 meet), owner id, count, name */
    static final Object[][] QUESTS = {
        {1, "Slime trouble", 1, 2, 3, 1, 50, new Object[][] {{1, 2, 1, "Meet the Slime"}}},
        {2, "Report back", 0, 0, 0, 1, 80, new Object[][] {{0, 1, 1, "Talk to the Guide"}}},
        {3, "Errand", 1, 0, 1, 1, 20, new Object[][] {{0, 4, 1, "Talk to the Trader"}}},
    };
    /** The shops: id, keeper's owner id, name, currency, then the goods, each: goods id,
     * name, item code, count a purchase gives, price, description, level */
    static final Object[][] SHOPS = {
        {7, 4, "Trader's wares", 1, new Object[][] {
            {1, "Potion", 4401001, 1, 10, "Heals a little.", 0},
            {2, "Arrows", 4402001, 20, 15, "A bundle of twenty.", 0},
            {3, "Shield", 4403001, 1, 250, "A sturdy shield.", 3},
        }},
    };
    /** The key the stand-in's table has and the bundled one lacks. */
    static final int NEW_KEY = 24301;
    /** An animation of the stand-in's table outside the ranges an install fetches. */
    static final int ANIM_KEY = 24302;

    // ------------------------------------------------------------------------
    // Shared state (guarded by this stub's lock)
    // ------------------------------------------------------------------------

    static final class GameCharacter {
        final long id;
        final String name;
        int level;
        final int classPlus1;
        final int genderPlus1;
        final boolean auto;
        int x = START_X;
        int y = START_Y;
        int direction = 4;
        int flagMask = 6;
        /** The bag (table 1), the equipment (table 2, by body place) and the gold */
        final Item[] bag = Item.startingBag();
        /** The quests offered to, taken up or turned in by this character, by id: state
         * (Q_*), tracked (0/1), then the count done of each objective */
        final Map<Integer, int[]> quests = new LinkedHashMap<Integer, int[]>();
        final Item[] worn = Item.startingEquipment();
        int gold = 100;
        /** The mount taken at the Keeper's (look byte 17: 0 the pony, 0x40 the large horse), 255 none */
        int mount = 255;
        /** The character's pets */
        final List<Pet> pets;

        GameCharacter(long id, String name, int classPlus1, int genderPlus1) {
            this.id = id;
            this.name = name;
            this.level = 1;
            this.classPlus1 = classPlus1;
            this.genderPlus1 = genderPlus1;
            this.auto = false;
            this.pets = Pet.starting(id);
        }

        /** The 20 look bytes of 232 and 309: tone 1; the outfit 0/0 while body place 2 is worn,
         * the hat 0 while body place 1 is worn (255 none); no parts; the level; skin 1; the
         * mount; no morph, or the placeholder avatar for a class byte of 2 or more. */
        int[] look() {
            int outfit = worn[2] == null ? 255 : 0;
            int morph = classPlus1 > 1 ? PLACEHOLDER_AVATAR : 0xFFFF;
            return new int[] {1, outfit, outfit, worn[1] == null ? 255 : 0, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0,
                level, 1, mount, morph >> 8, morph & 255};
        }
    }

    static final class Account {
        final String name;
        final List<GameCharacter> characters = new ArrayList<GameCharacter>();

        Account(String name) {
            this.name = name;
        }
    }

    private final Object lock = new Object();
    /** The connections whose player is on the map */
    private final Set<Connection> onMap = new HashSet<Connection>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int nextSessionId = 1;
    private long nextCharacterId = 1000;
    /** The parties, by id */
    private final Map<Integer, Party> parties = new LinkedHashMap<Integer, Party>();
    /** The records, in order (see Rec.starting) */
    private final List<Rec> records = Rec.starting();
    private int nextPartyId = 1;

    static final class Party {
        final int id;
        /** The members, the leader first */
        final List<Connection> members = new ArrayList<Connection>();
        final List<Connection> askers = new ArrayList<Connection>();

        Party(int id) {
            this.id = id;
        }
    }

    // ------------------------------------------------------------------------
    // Server plumbing
    // ------------------------------------------------------------------------

    private final ServerSocket serverSocket;
    private final long startMillis = System.currentTimeMillis();
    private final Set<Socket> clients = new HashSet<Socket>();
    private final Thread acceptThread;
    private volatile boolean running = true;
    private int nextConnectionId = 1;

    private GameServerStub(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-accept");
        acceptThread.setDaemon(true);
    }

    /** Starts a stub on 127.0.0.1:port (0 picks a free port) and returns it listening. */
    public static GameServerStub start(int port) throws IOException {
        GameServerStub stub = new GameServerStub(port);
        stub.acceptThread.start();
        log("listening on 127.0.0.1:" + stub.getPort());
        return stub;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private final java.util.Random random = new java.util.Random();
    /** The page server of the web addresses (1361), started on the first one */
    private com.sun.net.httpserver.HttpServer web;

    /** The port of the page server, started on a free port of 127.0.0.1 when first asked. */
    synchronized int webPort() throws IOException {
        if (web == null) {
            web = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            web.createContext("/mall/", new com.sun.net.httpserver.HttpHandler() {
                public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    byte[] page = ("<html><body><p>Mall, type " + path.substring(path.lastIndexOf('/') + 1)
                            + ": this stand-in takes no payment. Nothing was paid.</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8);
                    log("web " + path + " (not paid)");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                    exchange.close();
                }
            });
            web.start();
            log("web pages on 127.0.0.1:" + web.getAddress().getPort());
        }
        return web.getAddress().getPort();
    }

    /** Closes the listening socket and every open connection, then waits for the accept thread. */
    public void stop() {
        running = false;
        synchronized (this) {
            if (web != null) {
                web.stop(0);
            }
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Socket> open;
        synchronized (clients) {
            open = new ArrayList<Socket>(clients);
            clients.clear();
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (Thread.currentThread() != acceptThread) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String value = args.length > 0 ? args[0] : System.getProperty("stub.port");
        if (value != null && value.trim().length() > 0) {
            try {
                port = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                System.err.println("bad port: " + value);
                System.exit(2);
            }
        }
        final GameServerStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                if (stub.running) {
                    stub.stop();
                }
            }
        }));
        stub.acceptThread.join();
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
                break;
            }
            final int connId;
            synchronized (clients) {
                if (!running) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    break;
                }
                clients.add(socket);
                connId = nextConnectionId++;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    new Connection(connId, socket).run();
                }
            }, "stub-conn-" + connId);
            t.setDaemon(true);
            t.start();
        }
    }

    int timestamp() {
        return (int) ((System.currentTimeMillis() - startMillis) / 1000L);
    }

    static void log(String line) {
        System.out.println(line);
    }

    // ------------------------------------------------------------------------
    // One connection
    // ------------------------------------------------------------------------

    private final class Connection {
        final int id;
        final Socket socket;
        DataOutputStream out;
        int sessionId;        // 0 until a login succeeds on this connection
        Account account;      // null until a login succeeds
        GameCharacter picked; // the character chosen with 109, if any
        Party party;          // the party of the picked character, null none
        final Map<String, Object[]> prompts = new LinkedHashMap<String, Object[]>(); // token -> entry
        final List<Connection> invitations = new ArrayList<Connection>();
        Rec opened;           // the record opened last (1202)

        Connection(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void run() {
            log("connect conn=" + id + " from " + socket.getRemoteSocketAddress());
            String reason = "closed by client";
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                byte[] header = new byte[HEADER_LENGTH];
                while (running) {
                    if (!readHeader(in, header)) {
                        break;
                    }
                    int length = readInt(header, 0);
                    int session = readInt(header, 4);
                    short type = (short) (((header[8] & 255) << 8) | (header[9] & 255));
                    short seq = (short) (((header[10] & 255) << 8) | (header[11] & 255));
                    int bodyLength = length - HEADER_LENGTH;
                    if (bodyLength < 0 || bodyLength > MAX_BODY) {
                        log("in  " + type + " seq=" + seq + " len=" + length + " session=" + session
                                + " conn=" + id + " refused: body length " + bodyLength
                                + " outside 0.." + MAX_BODY);
                        reason = "bad frame length";
                        break;
                    }
                    byte[] body = new byte[bodyLength];
                    in.readFully(body);
                    log("in  " + type + " seq=" + seq + " len=" + length + " session=" + session
                            + " conn=" + id);
                    try {
                        handle(type, seq, body);
                    } catch (WriteFailed e) {
                        throw e.error;
                    } catch (IOException e) {
                        // Only reading the request body gets here (short or malformed body).
                        log("conn=" + id + " type " + type + " seq=" + seq
                                + ": malformed body (" + e + "), not answered");
                    }
                }
            } catch (EOFException e) {
                reason = "closed by client mid-frame";
            } catch (SocketException e) {
                reason = running ? "socket error: " + e.getMessage() : "server stopped";
            } catch (IOException e) {
                reason = "io error: " + e;
            } finally {
                synchronized (clients) {
                    clients.remove(socket);
                }
                leaveMap();
                leaveParty();
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                log("disconnect conn=" + id + " (" + reason + ")");
            }
        }

        /** Reads a full header; false on a clean end of stream before its first byte. */
        boolean readHeader(InputStream in, byte[] header) throws IOException {
            int n = 0;
            while (n < header.length) {
                int r = in.read(header, n, header.length - n);
                if (r < 0) {
                    if (n == 0) {
                        return false;
                    }
                    throw new EOFException();
                }
                n += r;
            }
            return true;
        }

        void handle(short type, short seq, byte[] body) throws IOException {
            DataInputStream req = new DataInputStream(new ByteArrayInputStream(body));
            switch (type) {
                case T_LOGIN:
                    login(seq, req, body.length);
                    break;
                case T_LIST:
                    reply(type, seq, characterList());
                    break;
                case T_CREATE:
                    create(seq, req);
                    break;
                case T_PICK:
                    pick(seq, req);
                    break;
                case T_HEARTBEAT: {
                    Body b = new Body();
                    b.writeLong(System.currentTimeMillis());
                    reply(type, seq, b);
                    break;
                }
                case T_IDLE:
                    log("conn=" + id + " idle notice (no reply)");
                    break;
                case T_MOVE:
                    move(req);
                    break;
                case T_BATTLE:
                    battle(seq, req);
                    break;
                case T_TALK:
                    talk(req);
                    break;
                case T_SETTINGS:
                    synchronized (lock) {
                        if (picked != null) {
                            picked.flagMask = req.readInt();
                        }
                    }
                    break;
                case T_RESOURCE:
                    resource(seq, req);
                    break;
                case T_CHAT:
                    chat(req);
                    break;
                case T_TABLES:
                case T_DETAILS:
                case T_ACT:
                case T_OFFER:
                case T_HAND_IN:
                case T_SELL:
                    itemRequest(type, seq, req);
                    break;
                case T_SHOP:
                    shopGoods(seq, req);
                    break;
                case T_TRADE:
                    trade(seq, req);
                    break;
                case T_QUESTION:
                    question(seq, req);
                    break;
                case T_LEVEL_UP:
                case T_PROFILE:
                case T_PICTURE:
                    profileRequest(type, seq, req);
                    break;
                case T_PET_ACTIVE:
                case T_PET_SKILL:
                    petRequest(type, seq, req);
                    break;
                case 800: case 801: case 802: case 803: case 804: case 805: case 808: case 812: case 816:
                    partyRequest(type, seq, req);
                    break;
                case T_QUEST_UPDATE:
                case T_QUEST_ABANDON:
                case T_QUEST_LIST:
                case T_QUEST_DETAILS:
                case T_QUEST_TURN_IN:
                case T_QUEST_TRACK:
                    questRequest(type, seq, req);
                    break;
                case T_PAGE:
                case T_PAGE_ACTION:
                case T_UNITS:
                case T_TAKE_UNIT:
                    serviceRequest(type, seq, req);
                    break;
                case T_MALL:
                case T_MALL_ENTRY:
                case T_ANSWER:
                case T_ADDRESS:
                    mallRequest(type, seq, req);
                    break;
                case 1200: case 1201: case 1202: case 1203: case 1204: case 1205: case 1206: case 1207:
                case 1208: case 1209:
                    recordRequest(type, seq, req);
                    break;
                default:
                    log("conn=" + id + " type " + type + " not handled by the stub (no reply)");
                    break;
            }
        }

        void login(short seq, DataInputStream req, int bodyLength) throws IOException {
            String runtimeTag = req.readUTF();
            String appVersion = req.readUTF();
            String platform = req.readUTF();
            int fps = req.readShort();
            int keyVersion = req.readShort();
            int payloadLength = req.readUnsignedByte();
            // The client writes every payload byte even when the length byte wraps (over 255),
            // so whatever follows the length byte is taken as the payload when there is more.
            int rest = req.available();
            byte[] payload = new byte[Math.max(payloadLength, rest)];
            req.readFully(payload);
            String accountName = new String(payload, StandardCharsets.UTF_8);
            log("conn=" + id + " login runtime=" + runtimeTag + " version=" + appVersion
                    + " platform=" + platform + " fps=" + fps + " keyVersion=" + keyVersion
                    + " account=\"" + accountName + "\"");
            Body b = new Body();
            if (payload.length == 0) {
                b.writeByte(1);
                b.writeUTF("empty account");
                reply(T_LOGIN, seq, b);
                return;
            }
            synchronized (lock) {
                Account acc = accounts.get(accountName);
                if (acc == null) {
                    acc = new Account(accountName);
                    accounts.put(accountName, acc);
                    log("conn=" + id + " new account \"" + accountName + "\"");
                }
                account = acc;
                picked = null;
                sessionId = nextSessionId++;
                b.writeByte(0);
                b.writeInt(sessionId);
            }
            byte[] table = keyTable();
            if (keyVersion < readShort(table, 0)) {
                log("conn=" + id + " offers key table version " + readShort(table, 0));
                b.writeShort(table.length);
                b.write(table);
            } else {
                b.writeShort(0);
            }
            reply(T_LOGIN, seq, b);
        }

        void create(short seq, DataInputStream req) throws IOException {
            String name = req.readUTF();
            int classPlus1 = req.readUnsignedByte();
            int genderPlus1 = req.readUnsignedByte();
            Body b = new Body();
            synchronized (lock) {
                if (account == null) {
                    b.writeByte(1);
                    b.writeUTF("not logged in");
                } else if (name.trim().length() == 0) {
                    b.writeByte(4);
                    b.writeUTF("empty name");
                } else if (account.characters.size() >= MAX_CHARACTERS) {
                    b.writeByte(3);
                    b.writeUTF("too many characters");
                } else if (findByName(name) != null) {
                    b.writeByte(2);
                    b.writeUTF("name taken");
                } else {
                    GameCharacter c = new GameCharacter(nextCharacterId++, name, classPlus1,
                            genderPlus1);
                    account.characters.add(c);
                    log("conn=" + id + " created character " + c.id + " \"" + name
                            + "\" classPlus1=" + classPlus1 + " genderPlus1=" + genderPlus1);
                    b.writeByte(0);
                    writeCharacterList(b, account);
                }
            }
            reply(T_CREATE, seq, b);
        }

        void pick(short seq, DataInputStream req) throws IOException {
            long characterId = req.readLong();
            int size = req.readByte();
            Body b = new Body();
            synchronized (lock) {
                GameCharacter c = null;
                if (account != null) {
                    for (GameCharacter each : account.characters) {
                        if (each.id == characterId) {
                            c = each;
                            break;
                        }
                    }
                }
                if (c == null) {
                    b.writeByte(1);
                    b.writeUTF("no such character");
                } else {
                    picked = c;
                    log("conn=" + id + " picked character " + c.id + " \"" + c.name + "\" size="
                            + size);
                    b.writeByte(0);
                    b.writeLong(c.id);
                    b.writeUTF(c.name);
                    b.writeByte(c.level);
                    b.writeInt(c.x);
                    b.writeInt(c.y);
                    b.writeShort(START_MAP);
                }
            }
            reply(T_PICK, seq, b);
            if (picked != null) {
                enterMap();
                send(T_TABLES, (short) 0, tables());
                send(P_STATS, (short) 0, gold());
                List<Pet> pets;
                synchronized (lock) {
                    pets = new ArrayList<Pet>(picked.pets);
                }
                for (Pet pet : pets) {
                    send(P_STATS, (short) 0, petStats(pet));
                    if (pet.active) {
                        byte[] shown = pet.appearance(picked.id);
                        push(P_PET, shown);
                        pushOthers(P_PET, shown);
                    }
                }
            }
        }

        // ---------------- Pets ----------------

        /** The character's pet of this id, or null (under the lock). */
        Pet pet(long petId) {
            for (Pet pet : picked == null ? new ArrayList<Pet>() : picked.pets) {
                if (pet.id == petId) {
                    return pet;
                }
            }
            return null;
        }

        /** A character's pet of this id that follows it, or null (under the lock). */
        Pet petOf(GameCharacter c, long petId) {
            for (Pet pet : c.pets) {
                if (pet.id == petId && pet.active) {
                    return pet;
                }
            }
            return null;
        }

        /** The character's pet that follows it, or null (under the lock). */
        Pet activePet() {
            for (Pet pet : picked == null ? new ArrayList<Pet>() : picked.pets) {
                if (pet.active) {
                    return pet;
                }
            }
            return null;
        }

        /** A 235 body for the player: bit 29, a pet's id and stats. */
        byte[] petStats(Pet pet) {
            Body b = new Body();
            synchronized (lock) {
                b.writeInt((int) picked.id);
                b.writeByte(4);
                b.writeByte(0);
                b.writeByte(0);
                b.writeByte(0);
                b.writeByte(0x20);
                b.writeLong(pet.id);
                pet.writeStats(b);
            }
            return b.toByteArray();
        }

        void petRequest(short type, short seq, DataInputStream req) throws IOException {
            long petId = req.readLong();
            Body b = new Body();
            Pet resting = null;
            byte[] shown = null;
            byte[] gone = null;
            synchronized (lock) {
                Pet pet = pet(petId);
                if (type == T_PET_ACTIVE) {
                    boolean summon = req.readByte() != 0;
                    if (pet == null || summon && pet.health <= 0) {
                        b.writeByte(1);
                        b.writeUTF(pet == null ? "no such pet" : "the pet cannot fight");
                    } else {
                        if (summon && !pet.active) {
                            resting = activePet();
                            if (resting != null) {
                                resting.active = false;
                            }
                            pet.active = true;
                            shown = pet.appearance(picked.id);
                        } else if (!summon && pet.active) {
                            pet.active = false;
                            Body leave = new Body();
                            leave.writeInt((int) pet.id);
                            gone = leave.toByteArray();
                        }
                        b.writeByte(0);
                        b.writeLong(pet.id);
                        pet.writeStats(b);
                    }
                } else {
                    long target = req.readLong();
                    int skillId = req.readShort();
                    Object[] skill = null;
                    for (Object[] each : pet == null ? new Object[0][] : pet.skills) {
                        if ((Integer) each[0] == skillId) {
                            skill = each;
                        }
                    }
                    if (skill == null || !pet.active) {
                        b.writeByte(1);
                        b.writeUTF(skill == null ? "no such skill" : "the pet is not out");
                    } else {
                        // The skill trains: its level rises, and the pet gains experience.
                        skill[3] = (Integer) skill[3] + 1;
                        pet.experience += 50;
                        if (pet.experience >= 100) {
                            pet.experience -= 100;
                            pet.level++;
                        }
                        b.writeByte(0);
                        b.writeUTF(pet.name + ": " + skill[5] + (target == picked.id ? "" : " at " + target));
                        b.writeLong(pet.id);
                        pet.writeStats(b);
                    }
                }
            }
            if (resting != null) {
                send(P_STATS, (short) 0, petStats(resting));
            }
            reply(type, seq, b);
            if (shown != null) {
                push(P_PET, shown);
                pushOthers(P_PET, shown);
            }
            if (gone != null) {
                push(P_LEAVE, gone);
                pushOthers(P_LEAVE, gone);
            }
        }

        /** The map pushes after a pick (see the top comment). */
        void enterMap() throws IOException {
            List<Connection> others;
            Body map = new Body();
            synchronized (lock) {
                onMap.remove(this);
                others = new ArrayList<Connection>(onMap);
                onMap.add(this);
                map.writeShort(START_MAP);
                map.writeInt((int) picked.id);
                map.writeShort(MAP_WIDTH);
                map.writeShort(MAP_HEIGHT);
                map.writeInt(picked.flagMask);
            }
            writeMap(map);
            send(P_MAP, (short) 0, map.toByteArray());
            for (Object[] u : UNITS) {
                Body b = new Body();
                b.writeShort((Integer) u[2]);
                b.writeShort((Integer) u[3]);
                b.writeInt((Integer) u[0]);
                b.writeInt(u.length > 6 ? (Integer) u[6] : PLACEHOLDER_AVATAR);
                b.writeShort(0);
                b.writeByte(4);
                b.writeByte((Integer) u[1]);
                b.writeUTF((String) u[4]);
                b.writeUTF("");
                b.writeByte(0);
                send(P_UNIT, (short) 0, b.toByteArray());
            }
            for (Connection other : others) {
                send(P_PLAYER, (short) 0, other.playerBody());
                other.push(P_PLAYER, playerBody());
                byte[] pet;
                synchronized (lock) {
                    pet = other.activePet() == null ? null : other.activePet().appearance(other.picked.id);
                }
                if (pet != null) {
                    send(P_PET, (short) 0, pet);
                }
            }
        }

        /** A 232 body for this connection's character. */
        byte[] playerBody() {
            Body b = new Body();
            synchronized (lock) {
                b.writeShort(picked.x);
                b.writeShort(picked.y);
                b.writeUTF(picked.name);
                b.writeInt(0xFFFFFF);
                b.writeUTF("");
                b.writeInt((int) picked.id);
                b.writeLong(picked.id);
                b.writeByte(picked.direction);
                for (int v : picked.look()) {
                    b.writeByte(v);
                }
                b.writeByte(0);
                b.writeInt(party == null ? -1 : party.id);
            }
            return b.toByteArray();
        }

        // ---------------- Parties ----------------

        /** The player on the map with this character id, or null (under the lock). */
        Connection player(long characterId) {
            for (Connection c : onMap) {
                if (c.picked.id == characterId) {
                    return c;
                }
            }
            return null;
        }

        void writeMember(Body b, Connection c) {
            b.writeLong(c.picked.id);
            b.writeUTF(c.picked.name);
            b.writeByte(c.picked.level);
            b.writeByte(c.picked.classPlus1);
        }

        /** The 265 body of a party (under the lock). */
        byte[] partyBody(Party p) {
            Body b = new Body();
            b.writeInt(p.id);
            b.writeUTF(p.members.get(0).picked.name);
            b.writeLong(p.members.get(0).picked.id);
            b.writeByte(p.members.size());
            for (Connection c : p.members) {
                writeMember(b, c);
            }
            return b.toByteArray();
        }

        /** The 268 body: this player's invitations (under the lock). */
        byte[] invitationsBody() {
            Body b = new Body();
            b.writeByte(invitations.size());
            for (Connection c : invitations) {
                b.writeLong(c.picked.id);
                b.writeUTF(c.picked.name);
                b.writeByte(c.picked.level);
                b.writeByte(0);
                b.writeByte(c.picked.classPlus1);
            }
            return b.toByteArray();
        }

        byte[] longBody(long value) {
            Body b = new Body();
            b.writeLong(value);
            return b.toByteArray();
        }

        void partyRequest(short type, short seq, DataInputStream req) throws IOException {
            // The pushes are gathered under the lock and sent after it: connection, type, body.
            List<Object[]> out = new ArrayList<Object[]>();
            Body b = new Body();
            synchronized (lock) {
                if (picked == null || !onMap.contains(this)) {
                    log("conn=" + id + " party request " + type + " off the map: refused");
                    return;
                }
                if (type == 800) {
                    b.write(invitationsBody());
                } else if (type == 801) {
                    Party p = parties.get(req.readInt());
                    if (p != null && party == null && p.members.size() < 5 && !p.askers.contains(this)) {
                        p.askers.add(this);
                        out.add(new Object[] {p.members.get(0), (short) 269, new byte[1]});
                    }
                } else if (type == 802) {
                    List<Connection> askers = party != null && party.members.get(0) == this
                            ? party.askers : new ArrayList<Connection>();
                    b.writeByte(askers.size());
                    for (Connection c : askers) {
                        writeMember(b, c);
                        b.writeByte(0);
                    }
                } else if (type == 803) {
                    Connection target = player(req.readLong());
                    if (target != null && target != this && target.party == null
                            && (party == null || party.members.get(0) == this && party.members.size() < 5)
                            && !target.invitations.contains(this)) {
                        target.invitations.add(this);
                        out.add(new Object[] {target, (short) 268, target.invitationsBody()});
                    } else {
                        log("conn=" + id + " invite refused");
                    }
                } else if (type == 804) {
                    Connection asker = player(req.readLong());
                    boolean take = req.readByte() != 0;
                    if (party != null && party.members.get(0) == this && party.askers.remove(asker) && take
                            && asker.party == null && party.members.size() < 5) {
                        join(party, asker, out);
                    }
                } else if (type == 805) {
                    long inviterId = req.readLong();
                    boolean yes = req.readByte() != 0;
                    Connection inviter = player(inviterId);
                    if (invitations.remove(inviter)) {
                        if (yes && party == null && (inviter.party == null
                                || inviter.party.members.get(0) == inviter && inviter.party.members.size() < 5)) {
                            if (inviter.party == null) {
                                Party p = new Party(nextPartyId++);
                                parties.put(p.id, p);
                                p.members.add(inviter);
                                inviter.party = p;
                            }
                            join(inviter.party, this, out);
                        }
                    }
                    out.add(new Object[] {this, (short) 268, invitationsBody()});
                } else if (type == 808) {
                    long memberId = req.readLong();
                    Connection member = player(memberId);
                    if (party != null && party.members.contains(member)
                            && (member == this || party.members.get(0) == this)) {
                        remove(member, out);
                    }
                    b.writeLong(memberId);
                } else if (type == 812) {
                    long memberId = req.readLong();
                    Connection member = player(memberId);
                    if (party != null && party.members.get(0) == this && party.members.contains(member)) {
                        party.members.remove(member);
                        party.members.add(0, member);
                        for (Connection c : party.members) {
                            if (c != this) {
                                out.add(new Object[] {c, (short) 267, longBody(memberId)});
                            }
                        }
                    }
                    b.writeLong(party == null ? 0 : party.members.get(0).picked.id);
                } else {
                    b.writeByte(parties.size());
                    for (Party p : parties.values()) {
                        b.writeInt(p.id);
                        b.writeUTF(p.members.get(0).picked.name);
                        b.writeByte(p.members.size());
                        b.writeByte(0);
                        b.writeByte(p.members.get(0).picked.level);
                    }
                }
            }
            for (Object[] push : out) {
                ((Connection) push[0]).push((Short) push[1], (byte[]) push[2]);
            }
            if (seq != 0) {
                reply(type, seq, b);
            }
        }

        /** Adds a player to a party and tells every member (under the lock). */
        void join(Party p, Connection c, List<Object[]> out) {
            p.members.add(c);
            c.party = p;
            p.askers.remove(c);
            log("conn=" + c.id + " joins party " + p.id);
            byte[] body = partyBody(p);
            for (Connection m : p.members) {
                out.add(new Object[] {m, (short) 265, body});
            }
        }

        /** Takes a member out of its party (under the lock): 266 to the members and to it; a new
         * leader (267) when the leader went; the party ends when one is left. */
        void remove(Connection member, List<Object[]> out) {
            Party p = member.party;
            boolean leader = p.members.get(0) == member;
            byte[] gone = longBody(member.picked.id);
            for (Connection c : p.members) {
                out.add(new Object[] {c, (short) 266, gone});
            }
            p.members.remove(member);
            member.party = null;
            log("conn=" + member.id + " leaves party " + p.id);
            if (p.members.size() == 1) {
                Connection last = p.members.remove(0);
                last.party = null;
                out.add(new Object[] {last, (short) 266, longBody(last.picked.id)});
            } else if (leader) {
                byte[] next = longBody(p.members.get(0).picked.id);
                for (Connection c : p.members) {
                    out.add(new Object[] {c, (short) 267, next});
                }
            }
            if (p.members.isEmpty()) {
                parties.remove(p.id);
            }
        }

        /** A closed connection leaves its party and its invitations. */
        void leaveParty() {
            List<Object[]> out = new ArrayList<Object[]>();
            synchronized (lock) {
                if (party != null) {
                    party.askers.remove(this);
                    remove(this, out);
                }
                for (Party p : parties.values()) {
                    p.askers.remove(this);
                }
                for (Connection c : onMap) {
                    if (c.invitations.remove(this)) {
                        out.add(new Object[] {c, (short) 268, c.invitationsBody()});
                    }
                }
            }
            for (Object[] push : out) {
                ((Connection) push[0]).push((Short) push[1], (byte[]) push[2]);
            }
        }

        /** The mall menu, a prompt for an entry picked, its answer, a web address. */
        void mallRequest(short type, short seq, DataInputStream req) throws IOException {
            Body b = new Body();
            if (type == T_MALL) {
                int kind = req.readByte();
                if (kind < 0 || kind >= MALL.length) {
                    b.writeByte(1);
                } else {
                    b.writeByte(0);
                    b.writeByte(kind);
                    b.writeByte((Integer) MALL[kind][0][0]);
                    b.writeByte(MALL[kind].length - 1);
                    for (int i = 1; i < MALL[kind].length; i++) {
                        b.writeInt((Integer) MALL[kind][i][0]);
                        b.writeUTF(MALL[kind][i][1] + " " + MALL[kind][i][2]);
                    }
                }
                reply(type, seq, b);
            } else if (type == T_MALL_ENTRY) {
                int entryId = req.readInt();
                int kind = req.readByte();
                Object[] entry = null;
                for (int i = 1; kind >= 0 && kind < MALL.length && i < MALL[kind].length; i++) {
                    if ((Integer) MALL[kind][i][0] == entryId) {
                        entry = MALL[kind][i];
                    }
                }
                if (entry == null) {
                    log("conn=" + id + " mall entry " + entryId + " of type " + kind + ": none (no reply)");
                    return;
                }
                long first = random.nextLong();
                long second = random.nextLong();
                prompts.put(first + ":" + second, entry);
                b.writeLong(first);
                b.writeLong(second);
                byte[] text = compiledText(entry[1] + ", " + entry[2] + " gold", "Take it?");
                b.writeShort(text.length);
                b.write(text);
                reply(type, seq, b);
            } else if (type == T_ANSWER) {
                int answer = req.readByte();
                Object[] entry = prompts.remove(req.readLong() + ":" + req.readLong());
                String line = entry == null ? "No such prompt."
                        : answer == 1 ? entry[1] + ": not paid. This stand-in takes no payment; nothing was bought."
                        : entry[1] + ": declined.";
                log("conn=" + id + " prompt answer " + answer + ": " + line);
                byte[] text = compiledText(line);
                b.writeShort(text.length);
                b.write(text);
                push(P_TEXT, b.toByteArray());
            } else {
                b.writeUTF("http://127.0.0.1:" + webPort() + "/mall/" + req.readByte());
                reply(type, seq, b);
            }
        }

        /** The record browser's requests (see the top comment). */
        void recordRequest(short type, short seq, DataInputStream req) throws IOException {
            Body b = new Body();
            synchronized (lock) {
                if (type == 1200 || type == 1207) {
                    int category;
                    int page;
                    String name = null;
                    if (type == 1200) {
                        category = req.readByte();
                        page = req.readShort();
                    } else {
                        name = req.readUTF().toLowerCase();
                        category = req.readInt();
                        int kind = req.readByte();
                        page = req.readInt();
                        name = kind == 0 ? name : null;
                    }
                    List<Rec> found = new ArrayList<Rec>();
                    for (Rec r : records) {
                        if (r.category == category && (type == 1200 || name != null && r.title.toLowerCase().contains(name))) {
                            found.add(r);
                        }
                    }
                    int pages = (found.size() + 4) / 5;
                    page = Math.max(0, Math.min(page, pages - 1));
                    List<Rec> shown = found.subList(Math.min(found.size(), page * 5), Math.min(found.size(), page * 5 + 5));
                    b.writeByte(shown.size());
                    if (!shown.isEmpty() && type == 1200) {
                        b.writeShort(page);
                        b.writeShort(pages);
                    } else if (!shown.isEmpty()) {
                        b.writeInt(page);
                        b.writeInt(pages);
                    }
                    for (Rec r : shown) {
                        b.writeInt(r.category);
                        b.writeLong(r.key);
                        b.writeInt(r.rated);
                        b.writeUTF(r.title);
                    }
                } else if (type == 1202) {
                    Rec r = findRec(req.readLong());
                    if (r == null) {
                        log("conn=" + id + " open: no such record (no reply)");
                        return;
                    }
                    opened = r;
                    b.writeUTF(r.givenTo != null ? r.givenTo.name : r.author);
                    b.writeByte(r.rating);
                    b.writeByte(5);
                    b.writeInt(r.rated);
                    b.writeByte(r.data.length > 0 ? 1 : 0);
                    b.writeUTF(r.title);
                    b.writeShort(r.data.length);
                    b.write(r.data);
                    b.writeLong(r.key);
                    b.writeByte(r.givenTo != null && r.givenTo != picked ? 1 : 0);
                } else if (type == 1201) {
                    req.readLong();
                    int action = req.readByte();
                    List<GameCharacter> players = new ArrayList<GameCharacter>();
                    for (Account a : accounts.values()) {
                        for (GameCharacter c : a.characters) {
                            if (action == 0 && c != picked) {
                                players.add(c);
                            }
                        }
                    }
                    b.writeByte(action);
                    b.writeByte(players.size());
                    for (GameCharacter c : players) {
                        b.writeByte(0);
                        b.writeByte(c.level);
                        b.writeInt(0);
                        b.writeLong(c.id);
                        b.writeUTF(c.name);
                    }
                } else if (type == 1203) {
                    Rec r = findRec(req.readLong());
                    boolean done = r != null && req.readByte() == 0;
                    if (done) {
                        r.uses++;
                    }
                    b.writeByte(done ? 1 : 0);
                    b.writeByte(0);
                    writeText(b, done ? r.title + ": used " + r.uses + " times." : "No such record or action.");
                } else if (type == 1204) {
                    String text = req.readUTF().toLowerCase();
                    List<String> lines = new ArrayList<String>();
                    for (Rec r : records) {
                        if (r.line.toLowerCase().contains(text)) {
                            lines.add(r.title + ": " + r.line);
                        }
                    }
                    b.writeByte(lines.size());
                    writeText(b, lines.isEmpty() ? new String[] {"No record says that."} : lines.toArray(new String[0]));
                } else if (type == 1205) {
                    Rec r = findRec(req.readLong());
                    int rating = req.readByte();
                    boolean done = r != null && rating >= 1 && rating <= 5;
                    b.writeByte(done ? 1 : 0);
                    writeText(b, done ? r.title + " rated " + rating + "." : "No such record, or a rating outside 1-5.");
                    if (done) {
                        r.rating = rating;
                        r.rated++;
                        b.writeByte(0);
                        b.writeByte(rating);
                    }
                } else if (type == 1206) {
                    boolean done = opened != null && records.remove(opened);
                    b.writeByte(done ? 1 : 0);
                    writeText(b, done ? opened.title + " is deleted." : "No record open.");
                    opened = null;
                } else if (type == 1208) {
                    byte[] data = new byte[req.readShort()];
                    req.readFully(data);
                    if (opened != null) {
                        opened.data = data;
                        b.writeByte(1);
                    } else {
                        b.writeByte(0);
                        b.writeUTF("no record open");
                    }
                } else {
                    long to = req.readLong();
                    GameCharacter given = null;
                    for (Account a : accounts.values()) {
                        for (GameCharacter c : a.characters) {
                            given = c.id == to ? c : given;
                        }
                    }
                    if (opened == null || given == null) {
                        log("conn=" + id + " give: no record open or no such character (no reply)");
                        return;
                    }
                    opened.givenTo = given;
                    b.writeLong(to);
                    writeText(b, opened.title + " goes to " + given.name + ".");
                }
            }
            reply(type, seq, b);
        }

        /** Sends a push; a failed write is left to that connection's own thread. */
        void push(short type, byte[] body) {
            try {
                send(type, (short) 0, body);
            } catch (IOException e) {
                log("conn=" + id + " push " + type + " failed: " + e);
            }
        }

        /** Pushes to every other player on the map. */
        void pushOthers(short type, byte[] body) {
            List<Connection> others;
            synchronized (lock) {
                others = new ArrayList<Connection>(onMap);
            }
            for (Connection other : others) {
                if (other != this) {
                    other.push(type, body);
                }
            }
        }

        /** Takes this connection's player off the map and tells the others. */
        void leaveMap() {
            Body b = new Body();
            synchronized (lock) {
                if (!onMap.remove(this)) {
                    return;
                }
                b.writeInt((int) picked.id);
            }
            pushOthers(P_LEAVE, b.toByteArray());
        }

        void move(DataInputStream req) throws IOException {
            int owner = req.readInt();
            int x = req.readShort();
            int y = req.readShort();
            int direction = req.readByte();
            Body b = new Body();
            synchronized (lock) {
                if (picked == null || owner != (int) picked.id || !onMap.contains(this)) {
                    log("conn=" + id + " move of " + owner + " refused");
                    return;
                }
                picked.x = x;
                picked.y = y;
                picked.direction = direction;
                b.writeInt(owner);
                b.writeShort(x);
                b.writeShort(y);
            }
            log("conn=" + id + " " + owner + " moved to " + x + "," + y);
            pushOthers(P_MOVE, b.toByteArray());
        }

        void talk(DataInputStream req) throws IOException {
            int kind = req.readByte();
            int owner = req.readInt();
            for (Object[] u : UNITS) {
                if ((Integer) u[0] == owner && u[5] != null) {
                    Body b = new Body();
                    b.writeInt(owner);
                    b.writeUTF(u[4] + ": " + u[5]);
                    for (Object[] shop : SHOPS) {
                        if ((Integer) shop[1] == owner) {
                            b.writeInt((Integer) shop[0]);
                        }
                    }
                    for (Object[] service : SERVICES) {
                        if ((Integer) service[0] == owner) {
                            b.writeByte((Integer) service[1]);
                            b.writeByte((Integer) service[2]);
                        }
                    }
                    send(T_TALK, (short) 0, b.toByteArray());
                    // Talking advances the quests that name this unit; its offers follow.
                    questEvent(0, owner);
                    questList(owner);
                    return;
                }
            }
            log("conn=" + id + " talk to " + owner + " (kind " + kind + "): no such unit");
        }

        /** The bag and equipment requests (see the top comment). */
        void itemRequest(short type, short seq, DataInputStream req) throws IOException {
            Body b = new Body();
            boolean changed = false;
            synchronized (lock) {
                GameCharacter c = picked;
                if (c == null) {
                    log("conn=" + id + " item request " + type + " before a pick (no reply)");
                    return;
                }
                if (type == T_TABLES) {
                    req.readByte();
                    req.readByte();
                    b.write(tables());
                } else if (type == T_DETAILS) {
                    int kind = req.readByte();
                    if (kind == 7) {
                        req.readShort();
                    }
                    int place = req.readByte();
                    Item[] table = kind == 2 ? c.worn : c.bag;
                    Item item = place >= 0 && place < table.length ? table[place] : null;
                    if (item == null || (kind != 1 && kind != 2 && kind != 7)) {
                        b.writeByte(1);
                    } else {
                        b.writeByte(0);
                        b.writeByte(kind);
                        if (kind != 7) {
                            b.writeByte(place);
                        }
                        byte[] text = compiledText(item.name, item.description,
                                "x" + item.count + "  " + item.price + " gold");
                        b.writeShort(text.length);
                        b.write(text);
                    }
                } else if (type == T_ACT) {
                    String error = act(c, req.readByte(), req.readByte(), req.readByte(), req);
                    b.writeByte(error == null ? 0 : 1);
                    if (error != null) {
                        b.writeUTF(error);
                        b.writeByte(0);
                    }
                    changed = error == null;
                } else if (type == T_OFFER) {
                    // Only the Guide (owner id 1) takes items: tradable ones (category 6).
                    offer = req.readLong();
                    if (offer == 1) {
                        b.writeByte(1);
                        b.writeByte(6);
                    } else {
                        b.writeByte(0);
                        b.writeUTF("nobody here takes items");
                    }
                } else {
                    long to = type == T_HAND_IN ? req.readLong() : -1;
                    if (type == T_HAND_IN) {
                        req.readInt();
                    }
                    int n = req.readByte();
                    int count = 0;
                    int paid = 0;
                    for (int i = 0; i < n; i++) {
                        int place = req.readByte();
                        int amount = req.readByte();
                        Item item = place >= 0 && place < c.bag.length ? c.bag[place] : null;
                        if (item != null && item.tradable && amount > 0 && (type == T_SELL || to == offer)) {
                            amount = Math.min(amount, item.count);
                            item.count -= amount;
                            count += amount;
                            paid += item.price * amount;
                            if (item.count == 0) {
                                c.bag[place] = null;
                            }
                        }
                    }
                    if (type == T_HAND_IN) {
                        paid = 0;
                    }
                    c.gold += paid;
                    b.writeByte(count > 0 ? 1 : 0);
                    b.writeUTF(count == 0 ? "nothing taken" : type == T_SELL
                            ? "sold " + count + " for " + paid + " gold (" + c.gold + ")" : "handed in " + count);
                    changed = count > 0;
                }
            }
            reply(type, seq, b);
            if (changed && type == T_SELL) {
                send(P_STATS, (short) 0, gold());
            }
            if (changed && type == T_ACT) {
                pushOthers(P_STATS, looks());
            }
            if (changed) {
                send(T_TABLES, (short) 0, tables());
            }
        }

        /** The hand-in offer last made to this connection's player (604), -1 none */
        long offer = -1;

        /** A 602 action; null when done, else the reason. */
        String act(GameCharacter c, int action, int table, int place, DataInputStream req) throws IOException {
            Item[] from = table == 2 ? c.worn : c.bag;
            Item item = place >= 0 && place < from.length ? from[place] : null;
            int count = action == 1 ? req.readInt() : 0;
            if (item == null) {
                return "no such item";
            }
            if ((action == 2 || action == 3) && item.level > c.level) {
                return "level " + item.level + " needed";
            }
            if (action == 1 || action == 2) {
                item.count -= action == 1 ? Math.max(1, Math.min(count, item.count)) : 1;
                if (item.count <= 0) {
                    from[place] = null;
                }
            } else if (action == 3 && table == 1 && item.place >= 0) {
                // The worn item of that place goes to the bag place the new one leaves.
                from[place] = c.worn[item.place];
                c.worn[item.place] = item;
            } else if (action == 4 && table == 2) {
                int free = 0;
                while (free < c.bag.length && c.bag[free] != null) {
                    free++;
                }
                if (free == c.bag.length) {
                    return "the bag is full";
                }
                c.bag[free] = item;
                from[place] = null;
            } else {
                return "not possible";
            }
            return null;
        }

        /** The 600 body: byte 0, UTF "", then the bag (table 1) and the equipment (table 2). */
        byte[] tables() {
            Body b = new Body();
            b.writeByte(0);
            b.writeUTF("");
            b.writeByte(2);
            for (int t = 1; t <= 2; t++) {
                Item[] table = t == 1 ? picked.bag : picked.worn;
                b.writeByte(t);
                b.writeByte(table.length);
                b.writeByte(table.length);
                for (int i = 0; i < table.length; i++) {
                    Item item = table[i];
                    b.writeInt(item == null ? 0 : Item.MASK);
                    b.writeByte(i);
                    b.writeByte(item == null ? 0 : 1);
                    if (item != null) {
                        item.write(b);
                    }
                }
            }
            return b.toByteArray();
        }

        /** Relays a chat line (1001) as 240 to the players it is for (see the top comment). */
        void chat(DataInputStream req) throws IOException {
            int mode = req.readByte();
            long target = mode == 2 ? req.readLong() : 0;
            if (req.available() < 3) {
                log("conn=" + id + " chat line with no text (not relayed)");
                return;
            }
            // A plain line is a UTF string that starts with '/'; else the compiled markup.
            req.mark(3);
            req.readShort();
            boolean plain = req.readByte() == '/';
            req.reset();
            Body b = new Body();
            List<Connection> to = new ArrayList<Connection>();
            synchronized (lock) {
                if (picked == null || !onMap.contains(this)) {
                    log("conn=" + id + " chat before entering the map (not relayed)");
                    return;
                }
                b.writeLong(picked.id);
                b.writeUTF(picked.name);
                for (Connection c : onMap) {
                    if (mode != 2 || c == this || c.picked.id == target) {
                        to.add(c);
                    }
                }
            }
            b.writeByte(plain ? 1 : 0);
            byte[] rest = new byte[req.available()];
            req.readFully(rest);
            b.write(rest);
            log("conn=" + id + " chat mode " + mode + (plain ? " plain" : " markup") + " to " + to.size());
            for (Connection c : to) {
                c.push(P_CHAT, b.toByteArray());
            }
        }

        // ---------------- Profiles ----------------

        /** The level-up and profile requests 307, 309 and 310 (see the top comment). */
        void profileRequest(short type, short seq, DataInputStream req) throws IOException {
            Body b = new Body();
            if (type == T_LEVEL_UP) {
                synchronized (lock) {
                    if (picked == null) {
                        return;
                    }
                    b.writeInt((int) picked.id);
                    b.writeByte(picked.level);
                }
                reply(type, seq, b);
                pushOthers(type, b.toByteArray());
                return;
            }
            long characterId = req.readLong();
            int what = req.readByte();
            long petId = type == T_PROFILE && what == 2 ? req.readLong() : 0;
            synchronized (lock) {
                GameCharacter c = null;
                Account owner = null;
                for (Account each : accounts.values()) {
                    for (GameCharacter one : each.characters) {
                        if (one.id == characterId) {
                            c = one;
                            owner = each;
                        }
                    }
                }
                if (type == T_PICTURE) {
                    if (c == null || what < 0 || what >= owner.characters.size()) {
                        b.writeByte(-1);
                        b.writeUTF("no such member");
                    } else {
                        java.awt.image.BufferedImage blank = new java.awt.image.BufferedImage(16, 16,
                                java.awt.image.BufferedImage.TYPE_INT_RGB);
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        javax.imageio.ImageIO.write(blank, "png", png);
                        b.writeByte(0);
                        b.writeByte(what);
                        b.writeShort(png.size());
                        b.write(png.toByteArray());
                    }
                } else if (what == 2 && c != null && petOf(c, petId) != null) {
                    // The pet that follows the character: its stats only.
                    b.writeByte(2);
                    b.writeByte(0);
                    b.writeByte(0);
                    b.writeByte(1);
                    petOf(c, petId).writeStats(b);
                } else if (c == null || what == 2) {
                    b.writeByte(1);
                    b.writeByte(0);
                } else {
                    b.writeByte(what);
                    b.writeByte(1);
                    if (what == 0) {
                        b.writeUTF(c.name);
                        b.writeByte(3);
                        b.writeByte(1);
                        b.writeByte(0);
                        b.writeByte(0x40);
                        b.writeInt(c.level);
                        b.writeInt(c.gold);
                    }
                    for (int v : c.look()) {
                        b.writeByte(v);
                    }
                    if (what == 0) {
                        b.writeByte(1);
                        b.writeInt((int) c.id);
                        b.writeByte(c.classPlus1);
                        b.writeUTF(owner.name);
                        b.writeUTF(c.x + " " + c.y);
                        b.writeUTF(c.name);
                        b.writeUTF("");
                        b.writeUTF("");
                        b.writeInt(c.gold);
                        b.writeByte(0);
                    } else {
                        b.writeByte(owner.characters.size());
                        for (int i = 0; i < owner.characters.size(); i++) {
                            b.writeByte(i);
                            b.writeShort(owner.characters.get(i).level);
                            b.writeUTF(owner.characters.get(i).name);
                        }
                    }
                }
            }
            reply(type, seq, b);
        }

        /** The shop whose goods this connection's player saw last (1102 asks of it) */
        Object[] shop;

        /** The shop of this id, or null. */
        Object[] findShop(int shopId) {
            for (Object[] each : SHOPS) {
                if ((Integer) each[0] == shopId) {
                    return each;
                }
            }
            return null;
        }

        /** The goods of this id in a shop, or null. */
        Object[] findGoods(Object[] inShop, int goodsId) {
            for (Object[] goods : inShop == null ? new Object[0][] : (Object[][]) inShop[4]) {
                if ((Integer) goods[0] == goodsId) {
                    return goods;
                }
            }
            return null;
        }

        void shopGoods(short seq, DataInputStream req) throws IOException {
            Object[] found = findShop(req.readInt());
            int action = req.readInt();
            Body b = new Body();
            if (found == null || action != 0) {
                b.writeByte(1);
                reply(T_SHOP, seq, b);
                return;
            }
            shop = found;
            Object[][] goods = (Object[][]) found[4];
            b.writeByte(0);
            b.writeInt((Integer) found[0]);
            b.writeUTF((String) found[2]);
            b.writeByte((Integer) found[3]);
            b.writeInt(0);
            b.writeByte(goods.length);
            for (Object[] g : goods) {
                b.writeByte((Integer) g[0]);
                b.writeUTF((String) g[1]);
                b.writeInt((Integer) g[2]);
                b.writeShort((Integer) g[3]);
                b.writeInt((Integer) g[4]);
                b.writeUTF((String) g[5]);
                b.writeByte((Integer) g[6]);
                b.writeByte(0);
                b.writeByte(0);
                b.writeByte(1);
                b.writeByte(-1);
                b.writeInt(0);
            }
            reply(T_SHOP, seq, b);
        }

        void trade(short seq, DataInputStream req) throws IOException {
            int set = req.readByte();
            int n = req.readByte();
            int done = 0;
            String text = "nothing to trade";
            synchronized (lock) {
                GameCharacter c = picked;
                for (int i = 0; c != null && i < n; i++) {
                    Object[] inShop = findShop(req.readInt());
                    int what = set == 0 ? req.readByte() : req.readInt();
                    int count = req.readShort();
                    text = set == 0 ? buy(c, findGoods(inShop, what), count) : sell(c, inShop, what, count);
                    if (text.startsWith("bought") || text.startsWith("sold")) {
                        done += count;
                    }
                }
            }
            log("conn=" + id + " trade set " + set + ": " + text);
            Body b = new Body();
            b.writeByte(done);
            byte[] compiled = compiledText(text);
            b.writeShort(compiled.length);
            b.write(compiled);
            reply(T_TRADE, seq, b);
            if (done > 0) {
                send(P_STATS, (short) 0, gold());
                send(T_TABLES, (short) 0, tables());
            }
        }

        /** Buys count of the goods; what was bought, else why not. Callers hold lock. */
        String buy(GameCharacter c, Object[] goods, int count) {
            if (goods == null || count <= 0) {
                return "no such goods";
            }
            int cost = (Integer) goods[4] * count;
            if (cost > c.gold) {
                return "not enough gold: " + cost + " needed, " + c.gold + " held";
            }
            int place = -1;
            for (int i = 0; i < c.bag.length; i++) {
                if (c.bag[i] != null && c.bag[i].name.equals(goods[1])) {
                    place = i;
                    break;
                } else if (c.bag[i] == null && place == -1) {
                    place = i;
                }
            }
            if (place == -1) {
                return "the bag is full";
            }
            int items = (Integer) goods[3] * count;
            if (c.bag[place] == null) {
                c.bag[place] = new Item((String) goods[1], (String) goods[5], items, (Integer) goods[4],
                        (Integer) goods[6], true, 0, 0, -1);
            } else {
                c.bag[place].count += items;
            }
            c.gold -= cost;
            return "bought " + count + " " + goods[1] + " for " + cost + " gold";
        }

        /** Sells count of the item at a bag place to a shop, for half its price each. Callers
         * hold lock. */
        String sell(GameCharacter c, Object[] toShop, int place, int count) {
            Item item = place >= 0 && place < c.bag.length ? c.bag[place] : null;
            if (toShop == null || item == null || count <= 0 || count > item.count) {
                return "no such item";
            }
            if (!item.tradable) {
                return "the shop does not take " + item.name;
            }
            int paid = item.price / 2 * count;
            item.count -= count;
            if (item.count == 0) {
                c.bag[place] = null;
            }
            c.gold += paid;
            return "sold " + count + " " + item.name + " for " + paid + " gold";
        }

        void question(short seq, DataInputStream req) throws IOException {
            int what = req.readByte();
            int which = req.readByte();
            String text = null;
            synchronized (lock) {
                Object[] goods = what == 0 ? findGoods(shop, which) : null;
                Item item = what == 1 && picked != null && which >= 0 && which < picked.bag.length
                        ? picked.bag[which] : null;
                if (goods != null) {
                    text = goods[1] + ": " + goods[4] + " gold. " + goods[5];
                } else if (item != null) {
                    text = item.tradable ? "The shop pays " + item.price / 2 + " gold for one " + item.name + "."
                            : "The shop does not take " + item.name + ".";
                }
            }
            Body b = new Body();
            b.writeByte(text == null ? 1 : 0);
            if (text != null) {
                b.writeUTF(text);
            }
            reply(T_QUESTION, seq, b);
        }

        /** The service requests (see the top comment). */
        void serviceRequest(short type, short seq, DataInputStream req) throws IOException {
            Body b = new Body();
            boolean paid = false;
            boolean mounted = false;
            synchronized (lock) {
                GameCharacter c = picked;
                Object[] service = null;
                if (c == null) {
                    log("conn=" + id + " service request " + type + " before a pick (no reply)");
                    return;
                }
                if (type == T_UNITS || type == T_TAKE_UNIT) {
                    long owner = req.readLong();
                    for (Object[] each : SERVICES) {
                        service = (Integer) each[0] == owner ? each : service;
                    }
                    Object[][] units = service == null ? new Object[0][] : (Object[][]) service[5];
                    if (type == T_UNITS) {
                        b.writeByte(0);
                        b.writeByte(units.length);
                        for (Object[] unit : units) {
                            b.writeUTF((String) unit[1]);
                            b.writeInt((Integer) unit[0]);
                            b.writeShort((Integer) unit[2]);
                            byte[] text = compiledText((String) unit[1], (String) unit[3]);
                            b.writeShort(text.length);
                            b.write(text);
                        }
                    } else {
                        int unitId = req.readInt();
                        Object[] taken = null;
                        for (Object[] unit : units) {
                            taken = (Integer) unit[0] == unitId ? unit : taken;
                        }
                        b.writeByte(taken == null ? 1 : 0);
                        if (taken != null) {
                            // The first unit offered is ridden small, the others large.
                            c.mount = taken == units[0] ? 0 : 0x40;
                            mounted = true;
                        }
                        byte[] text = compiledText(taken == null ? "no such unit" : taken[1] + " now follows " + c.name + ".");
                        b.writeShort(text.length);
                        b.write(text);
                    }
                    log("conn=" + id + " service request " + type + " of " + owner);
                } else {
                    int page = req.readByte();
                    int first = req.readByte();
                    int second = req.readByte();
                    for (Object[] each : SERVICES) {
                        service = (Integer) each[1] == first && (Integer) each[2] == second ? each : service;
                    }
                    String[] texts = service == null ? null : (String[]) service[3];
                    Object[][] entries = service == null ? new Object[0][] : (Object[][]) service[4];
                    if (type == T_PAGE && page == 4) {
                        b.writeByte(4);
                        b.writeByte(first);
                        b.writeByte(second);
                        b.writeByte(entries.length);
                        for (Object[] entry : entries) {
                            b.writeUTF((String) entry[1]);
                            b.writeInt((Integer) entry[0]);
                            byte[] text = compiledText(entry[1] + ": " + entry[2] + " gold", (String) entry[3]);
                            b.writeShort(text.length);
                            b.write(text);
                        }
                    } else if (service == null || page < 1 || page > 4) {
                        b.writeByte(1);
                        if (type == T_PAGE_ACTION) {
                            b.writeUTF("no such service");
                        }
                    } else if (type == T_PAGE) {
                        b.writeByte(0);
                        b.writeByte(page == 2 ? 2 : 1);
                        byte[] text = compiledText(texts[page - 1]);
                        b.writeShort(text.length);
                        b.write(text);
                    } else if (page < 4) {
                        // Page 1 tells the gold held (the action can be run again); page 3 the
                        // mount's health; page 2 has no action.
                        if (page == 2) {
                            b.writeByte(1);
                            b.writeUTF("nothing to do on this page");
                        } else {
                            b.writeByte(0);
                            b.writeByte(page == 1 ? 1 : 0);
                            byte[] text = compiledText(page == 1 ? c.name + " holds " + c.gold + " gold." : "Your mount is well.");
                            b.writeShort(text.length);
                            b.write(text);
                        }
                    } else {
                        int entryId = req.readInt();
                        int step = req.readByte();
                        Object[] entry = null;
                        for (Object[] each : entries) {
                            entry = (Integer) each[0] == entryId ? each : entry;
                        }
                        if (entry == null || (step != 4 && step != 5)) {
                            b.writeByte(1);
                            b.writeUTF("no such entry");
                        } else if ((Integer) entry[2] > c.gold) {
                            b.writeByte(1);
                            b.writeUTF("not enough gold: " + entry[2] + " needed, " + c.gold + " held");
                        } else if (step == 4) {
                            b.writeByte(0);
                            b.writeByte(4);
                            b.writeUTF(entry[1] + " for " + entry[2] + " gold?");
                        } else {
                            c.gold -= (Integer) entry[2];
                            paid = true;
                            b.writeByte(0);
                            b.writeByte(5);
                            b.writeUTF(entry[1] + ": done, " + entry[2] + " gold paid.");
                        }
                    }
                    log("conn=" + id + " service request " + type + " page " + page);
                }
            }
            reply(type, seq, b);
            if (paid) {
                send(P_STATS, (short) 0, gold());
            }
            if (mounted) {
                pushOthers(P_STATS, looks());
            }
        }

        /** A 235 of the player's look for the others on the map: bit 31 a record update of the
         * outfit (its mask bit 0, a short) and the hat (mask bit 1), bit 32 the mount. */
        byte[] looks() {
            Body b = new Body();
            synchronized (lock) {
                int[] look = picked.look();
                b.writeInt((int) picked.id);
                b.writeByte(5);
                b.write(new byte[] {0, 0, 0, (byte) 0x80, 1});
                b.writeByte(1);
                b.writeByte(3);
                b.writeByte(look[1]);
                b.writeByte(look[2]);
                b.writeByte(look[3]);
                b.writeByte(look[17]);
            }
            return b.toByteArray();
        }

        /** The 235 body of the player's gold (stat 22). */
        byte[] gold() {
            synchronized (lock) {
                return stat(22, picked.gold);
            }
        }

        /** The 235 body of one int stat of the player (0 the level, 22 the gold): the mask's
         * bytes up to the stat's bit, then its value. */
        byte[] stat(int index, int value) {
            Body b = new Body();
            synchronized (lock) {
                b.writeInt((int) picked.id);
                b.writeByte(index / 8 + 1);
                for (int i = 0; i <= index / 8; i++) {
                    b.writeByte(i == index / 8 ? 1 << index % 8 : 0);
                }
                b.writeInt(value);
            }
            return b.toByteArray();
        }

        /** The quest requests (see the top comment). */
        void questRequest(short type, short seq, DataInputStream req) throws IOException {
            int questId = req.readInt();
            if (type == T_QUEST_LIST) {
                questList(questId);
                return;
            }
            Body b = new Body();
            boolean raised = false;
            synchronized (lock) {
                Object[] q = quest(questId);
                int[] s = picked == null || q == null ? null : picked.quests.get(questId);
                boolean known = s != null && s[0] != Q_TURNED_IN;
                if (type == T_QUEST_DETAILS) {
                    b.writeByte(!known ? 1 : s[1] != 0 ? 46 : 0);
                    if (known) {
                        b.writeInt(questId);
                        byte[] details = questDetails(q, s);
                        b.writeShort(details.length);
                        b.write(details);
                    }
                } else if (type == T_QUEST_TRACK) {
                    int flag = req.readInt();
                    if (known) {
                        s[1] = flag != 0 ? 1 : 0;
                    }
                    b.writeInt(questId);
                    b.writeInt(known ? s[1] : 0);
                } else if (type == T_QUEST_UPDATE) {
                    b.writeByte(known && s[0] == Q_OFFERED ? 0 : 1);
                    b.writeInt(questId);
                    if (!known || s[0] != Q_OFFERED) {
                        b.writeUTF("That quest is not offered to you.");
                    } else {
                        // Taken up: in progress, nothing done; the offer it excludes is withdrawn.
                        Object[][] objectives = (Object[][]) q[7];
                        s[0] = Q_IN_PROGRESS;
                        byte[] text = compiledText("You took up " + q[1] + ".");
                        b.writeShort(text.length);
                        b.write(text);
                        b.writeInt((Integer) q[6]);
                        b.writeShort(START_MAP);
                        b.writeByte(objectives.length);
                        for (Object[] objective : objectives) {
                            b.writeUTF((String) objective[3]);
                            b.writeByte((Integer) objective[2]);
                        }
                        int withdrawn = (Integer) q[4];
                        int[] offer = picked.quests.get(withdrawn);
                        if (offer != null && offer[0] == Q_OFFERED) {
                            picked.quests.remove(withdrawn);
                            b.writeByte(1);
                            b.writeInt(withdrawn);
                        } else {
                            b.writeByte(0);
                        }
                    }
                } else if (type == T_QUEST_ABANDON) {
                    b.writeByte(known ? 0 : 1);
                    b.writeInt(questId);
                    b.writeUTF(known ? "" : "You have no such quest.");
                    if (known) {
                        // Abandoned (or an offer declined): it may be offered again.
                        picked.quests.remove(questId);
                        b.writeByte(0);
                    }
                } else {
                    b.writeByte(known && s[0] == Q_DONE ? 0 : 1);
                    b.writeInt(questId);
                    if (!known || s[0] != Q_DONE) {
                        b.writeUTF(known ? "Not done yet." : "You have no such quest.");
                    } else {
                        s[0] = Q_TURNED_IN;
                        picked.level++;
                        raised = true;
                        byte[] text = compiledText("You turned in " + q[1] + ".", "Reward: " + q[6]);
                        b.writeShort(text.length);
                        b.write(text);
                        // The follow-up comes taken up and tracked, with its details.
                        Object[] next = quest((Integer) q[3]);
                        b.writeInt(next == null ? 0 : (Integer) next[0]);
                        if (next != null) {
                            int[] ns = questState(next, Q_IN_PROGRESS);
                            ns[1] = 1;
                            picked.quests.put((Integer) next[0], ns);
                            b.writeByte(ns[0]);
                            writeQuest(b, next, ns, questDetails(next, ns));
                        }
                    }
                }
            }
            log("conn=" + id + " quest request " + type + " on quest " + questId);
            reply(type, seq, b);
            if (raised) {
                send(P_STATS, (short) 0, stat(0, picked.level));
            }
        }

        /** 502, the player's quests (owner 0) or the quests an NPC offers that the player
         * has not had (they become offered); an NPC with nothing new sends nothing. */
        void questList(int owner) throws IOException {
            Body b = new Body();
            List<Integer> ids = new ArrayList<Integer>();
            synchronized (lock) {
                if (picked == null) {
                    return;
                }
                for (Object[] q : QUESTS) {
                    int[] s = picked.quests.get(q[0]);
                    if (owner == 0 && s != null && s[0] != Q_TURNED_IN) {
                        ids.add((Integer) q[0]);
                    } else if (owner != 0 && (Integer) q[2] == owner && s == null) {
                        picked.quests.put((Integer) q[0], questState(q, Q_OFFERED));
                        ids.add((Integer) q[0]);
                    }
                }
                b.writeShort(ids.size());
                for (int questId : ids) {
                    int[] s = picked.quests.get(questId);
                    b.writeInt(questId);
                    b.writeByte(s[0]);
                    if (s[0] == Q_OFFERED) {
                        b.writeInt(-1);
                    }
                    writeQuest(b, quest(questId), s, null);
                }
            }
            if (owner == 0 || !ids.isEmpty()) {
                send(T_QUEST_LIST, (short) 0, b.toByteArray());
            }
        }

        /** The player talked to (kind 0) or met (kind 1) a unit: each objective in progress
         * that names it counts one more; push 250 for the quests that moved. */
        void questEvent(int kind, int owner) throws IOException {
            Body entries = new Body();
            int count = 0;
            synchronized (lock) {
                if (picked == null) {
                    return;
                }
                for (Map.Entry<Integer, int[]> e : picked.quests.entrySet()) {
                    int[] s = e.getValue();
                    Object[] q = quest(e.getKey());
                    Object[][] objectives = (Object[][]) q[7];
                    Body pairs = new Body();
                    int moved = 0;
                    String line = null;
                    boolean done = true;
                    for (int i = 0; s[0] == Q_IN_PROGRESS && i < objectives.length; i++) {
                        int needed = (Integer) objectives[i][2];
                        if ((Integer) objectives[i][0] == kind && (Integer) objectives[i][1] == owner
                                && s[2 + i] < needed) {
                            s[2 + i]++;
                            pairs.writeByte(i + 1);
                            pairs.writeByte(s[2 + i]);
                            moved++;
                            line = objectives[i][3] + " " + s[2 + i] + "/" + needed;
                        }
                        done &= s[2 + i] >= needed;
                    }
                    if (moved == 0) {
                        continue;
                    }
                    if (done) {
                        s[0] = Q_DONE;
                        line = q[1] + ": done. Turn it in from the quest log.";
                    }
                    byte[] text = compiledText(line);
                    entries.writeInt(e.getKey());
                    entries.writeByte(s[0]);
                    entries.writeByte(moved);
                    entries.write(pairs.toByteArray());
                    entries.writeShort(text.length);
                    entries.write(text);
                    count++;
                }
            }
            if (count > 0) {
                Body b = new Body();
                b.writeByte(count);
                b.write(entries.toByteArray());
                b.writeByte(0);
                send(P_QUEST_PROGRESS, (short) 0, b.toByteArray());
            }
        }

        void battle(short seq, DataInputStream req) throws IOException {
            int owner = req.readShort();
            Body b = new Body();
            for (Object[] u : UNITS) {
                if ((Integer) u[0] == owner && (Integer) u[1] == 2) {
                    b.writeByte(0);
                    b.writeUTF(u[4] + "!");
                    reply(T_BATTLE, seq, b);
                    // Meeting the monster advances the quests that name it.
                    questEvent(1, owner);
                    return;
                }
            }
            b.writeByte(1);
            b.writeUTF("no such monster");
            reply(T_BATTLE, seq, b);
        }

        void resource(short seq, DataInputStream req) throws IOException {
            int key = req.readInt();
            req.readByte();
            byte[] event = new byte[req.readShort()];
            req.readFully(event);
            int type = typeOf(keyTable(), key);
            byte[] data = type < 0 ? null : resourceData(key);
            Body b = new Body();
            b.writeInt(key);
            b.writeByte(data == null ? 1 : 0);
            if (data != null && type == 1) {
                data = lzma(data);
            }
            b.writeShort(data == null ? 0 : data.length);
            if (data != null) {
                b.write(data);
            }
            b.writeShort(event.length);
            b.write(event);
            log("conn=" + id + " resource " + key + " type " + type + ": "
                    + (data == null ? "none" : data.length + " bytes"));
            reply(T_RESOURCE, seq, b);
        }

        /** Format C for this connection's account; an empty list before login. */
        Body characterList() {
            Body b = new Body();
            synchronized (lock) {
                writeCharacterList(b, account);
            }
            return b;
        }

        /** Sends a reply: the request's type and sequence, this connection's session id. */
        void reply(short type, short seq, Body body) throws IOException {
            send(type, seq, body.toByteArray());
        }

        /** Writes one frame; pushes would pass sequence 0. */
        void send(short type, short seq, byte[] body) throws IOException {
            if (body.length == 0) {
                throw new IllegalStateException("the client drops empty bodies; type " + type);
            }
            if (body.length > MAX_BODY) {
                throw new IllegalStateException("body over " + MAX_BODY + " bytes; type " + type);
            }
            int length = HEADER_LENGTH + body.length;
            byte[] frame = new byte[length];
            writeInt(frame, 0, length);
            writeInt(frame, 4, sessionId);
            frame[8] = (byte) (type >> 8);
            frame[9] = (byte) type;
            frame[10] = (byte) (seq >> 8);
            frame[11] = (byte) seq;
            writeInt(frame, 12, timestamp());
            System.arraycopy(body, 0, frame, HEADER_LENGTH, body.length);
            synchronized (this) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    throw new WriteFailed(e);
                }
            }
            log("out " + type + " seq=" + seq + " len=" + length + " session=" + sessionId
                    + " conn=" + id);
        }
    }

    /** The map's cells, scenery table, spans and (no) shapes, as 230 carries them. */
    static void writeMap(Body b) {
        int columns = MAP_WIDTH >> 4;
        int rows = MAP_HEIGHT >> 3;
        byte[] cells = new byte[columns * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                boolean border = x == 0 || y == 0 || x == columns - 1 || y == rows - 1;
                // a wall across the middle from column 4 to 12, its ends slopes
                boolean wall = y == 40 && x >= 4 && x <= 12;
                cells[y * columns + x] = (byte) (border || wall ? 16 : 0);
            }
        }
        cells[40 * columns + 4] = 3;
        cells[40 * columns + 12] = 6;
        b.writeShort(cells.length);
        b.write(cells);
        Body table = new Body();
        table.writeShort(SCENERY.length);
        table.writeShort(SCENERY.length);
        Body spans = new Body();
        for (int i = 0; i < SCENERY.length; i++) {
            table.writeShort(i);
            table.writeByte(4);
            table.writeByte(0);
            table.writeByte(0);
            table.writeInt(SCENERY_ANIMATION);
            table.writeByte(0);
            table.writeByte(16);
            table.writeShort(SCENERY[i][0]);
            table.writeShort(SCENERY[i][1]);
            spans.writeShort(SCENERY[i][0] - 8);
            spans.writeShort(SCENERY[i][1] - 16);
            spans.writeShort(16);
            spans.writeShort(16);
        }
        byte[] t = table.toByteArray();
        b.writeShort(t.length);
        b.write(t);
        byte[] sp = spans.toByteArray();
        b.writeShort(sp.length);
        b.write(sp);
        // one shape: int animation key, byte frame, byte width in cells, byte draw type (4: among
        // the units), short left, top, width, height of its box
        b.writeShort(15);
        b.writeInt(SCENERY_ANIMATION);
        b.writeByte(0);
        b.writeByte(2);
        b.writeByte(4);
        b.writeShort(-16);
        b.writeShort(-16);
        b.writeShort(32);
        b.writeShort(16);
    }

    // Callers hold lock.
    private GameCharacter findByName(String name) {
        for (Account acc : accounts.values()) {
            for (GameCharacter c : acc.characters) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    // Callers hold lock. A null account writes an empty list.
    private static void writeCharacterList(Body b, Account acc) {
        List<GameCharacter> list = acc == null ? new ArrayList<GameCharacter>() : acc.characters;
        b.writeByte(list.size());
        for (GameCharacter c : list) {
            b.writeLong(c.id);
            b.writeByte(c.level);
            b.writeByte(c.classPlus1 - 1);
            b.writeByte(c.auto ? 1 : 0);
            b.writeUTF(c.name);
        }
    }

    // ------------------------------------------------------------------------
    // Key table and resources
    // ------------------------------------------------------------------------

    /** The stand-in's key table, from the bundled one (see the top comment). */
    static byte[] keyTable() throws IOException {
        byte[] bundled = readResource("/keys");
        int extra = bundled[2] & 255;
        int entries = 30 + 2 * extra;
        Body b = new Body();
        b.writeShort(readShort(bundled, 0) + 1);
        b.writeByte(extra + 1);
        b.writeBytes(bundled, 3, 2 * extra);
        b.writeShort(NEW_KEY);
        b.writeBytes(bundled, 3 + 2 * extra, 27);
        b.writeBytes(bundled, entries, bundled.length - entries);
        b.writeShort(NEW_KEY);
        b.writeByte(5);
        b.writeShort(0);
        b.writeByte(1);
        int slot = 0;
        for (int i = entries; i + 6 <= bundled.length; i += 6) {
            if (bundled[i + 2] == 2) {
                slot = Math.max(slot, readShort(bundled, i + 3) + 1);
            }
        }
        b.writeShort(ANIM_KEY);
        b.writeByte(2);
        b.writeShort(slot);
        b.writeByte(1);
        byte[] table = b.toByteArray();
        // 36566, a packed image here, takes image slot 2; the image pack 16113 moves to slot 3.
        for (int i = entries + 2; i + 6 <= table.length; i += 6) {
            int key = readShort(table, i);
            if (key == 36566 || key == 16113) {
                table[i + 4] = (byte) (key == 36566 ? 2 : 3);
            }
        }
        return table;
    }

    /** The type of a key in a key table, or -1 when the table lacks it. */
    static int typeOf(byte[] table, int key) {
        for (int i = 30 + 2 * (table[2] & 255); i + 6 <= table.length; i += 6) {
            if (readShort(table, i) == key) {
                return table[i + 2];
            }
        }
        return -1;
    }

    /** A resource's bytes: the bundled file, else the stand-in's own file, else null. */
    static byte[] resourceData(int key) throws IOException {
        String name = Integer.toHexString(key);
        InputStream in = GameServerStub.class.getResourceAsStream("/" + name);
        if (in != null) {
            in.close();
            return readResource("/" + name);
        }
        File file = new File("stubs/data", name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Packs data in the LZMA "alone" format with its size in the header. */
    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        org.tukaani.xz.LZMAOutputStream out = new org.tukaani.xz.LZMAOutputStream(packed,
                new org.tukaani.xz.LZMA2Options(), data.length);
        out.write(data);
        out.close();
        return packed.toByteArray();
    }

    static byte[] readResource(String name) throws IOException {
        InputStream in = GameServerStub.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no " + name + " on the class path");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            all.write(buffer, 0, n);
        }
        in.close();
        return all.toByteArray();
    }

    static int readShort(byte[] b, int off) {
        return ((b[off] & 255) << 8) | (b[off + 1] & 255);
    }

    // ------------------------------------------------------------------------
    // Bytes
    // ------------------------------------------------------------------------

    /** A socket write failure, kept apart from failures to parse a request body. */
    static final class WriteFailed extends IOException {
        private static final long serialVersionUID = 1L;
        final IOException error;

        WriteFailed(IOException error) {
            super(error);
            this.error = error;
        }
    }

    /** A reply body under construction; in-memory writes cannot fail. */
    /** An item of the bag or the equipment */
    static final class Item {
        /** Fields sent: bits 2 name, 3 count, 4 price, 6 level, 10 tradable, 12 description, 21
         * durability, 22 its maximum, 24 the body place (-1 none) */
        static final int MASK = 1 << 2 | 1 << 3 | 1 << 4 | 1 << 6 | 1 << 10 | 1 << 12 | 1 << 21 | 1 << 22 | 1 << 24;
        final String name;
        final String description;
        int count;
        final int price;
        final int level;
        final boolean tradable;
        final int durability;
        final int maximum;
        final int place;

        Item(String name, String description, int count, int price, int level, boolean tradable,
             int durability, int maximum, int place) {
            this.name = name;
            this.description = description;
            this.count = count;
            this.price = price;
            this.level = level;
            this.tradable = tradable;
            this.durability = durability;
            this.maximum = maximum;
            this.place = place;
        }

        /** A new character's bag: potions, a sword it can wear, a helmet of level 2 */
        static Item[] startingBag() {
            Item[] bag = new Item[12];
            bag[0] = new Item("Potion", "Heals a little.", 5, 10, 0, true, 0, 0, -1);
            bag[1] = new Item("Sword", "A plain sword.", 1, 100, 0, true, 30, 30, 0);
            bag[2] = new Item("Helmet", "A heavy helmet.", 1, 80, 2, false, 40, 40, 1);
            return bag;
        }

        /** A new character's equipment (16 places): worn-down boots in place 2 */
        static Item[] startingEquipment() {
            Item[] worn = new Item[16];
            worn[2] = new Item("Boots", "Old boots.", 1, 20, 0, true, 3, 40, 2);
            return worn;
        }

        /** The fields of MASK, in bit order */
        void write(Body b) {
            b.writeUTF(name);
            b.writeShort(count);
            b.writeInt(price);
            b.writeByte(level);
            b.writeByte(tradable ? 1 : 0);
            b.writeUTF(description);
            b.writeInt(durability);
            b.writeInt(maximum);
            b.writeByte(place);
        }
    }

    /** A pet of a character: its id (owner id on the map: the id as an int), name,
     * level, experience (a skill use gives 50; 100 is a level), health, whether it follows its
     * owner, and its skills, each {id, cost, type, level, state (1 ready), name} */
    static final class Pet {
        final long id;
        final String name;
        int level = 1;
        int experience;
        int health = 30;
        boolean active;
        final Object[][] skills;

        Pet(long id, String name, Object[][] skills) {
            this.id = id;
            this.name = name;
            this.skills = skills;
        }

        /** A new character's two pets */
        static List<Pet> starting(long characterId) {
            List<Pet> pets = new ArrayList<Pet>();
            pets.add(new Pet(1000000L + characterId * 10, "Pup", new Object[][] {
                {1, 5, 0, 1, 1, "Bite"}, {2, 8, 1, 1, 1, "Howl"}}));
            pets.add(new Pet(1000001L + characterId * 10, "Kit", new Object[][] {{3, 4, 0, 1, 1, "Scratch"}}));
            return pets;
        }

        /** The stats as Record.readStats reads them: fields 0 level, 1 stamina, 2 experience, 19
         * health, 21 resting (1) or following (0), 34 animation key, 35 palette, 36 skills, 37
         * the name */
        void writeStats(Body b) {
            b.writeByte(5);
            for (int v : new int[] {0x07, 0, 0x28, 0, 0x3C}) {
                b.writeByte(v);
            }
            b.writeInt(level);
            b.writeInt(100);
            b.writeInt(experience);
            b.writeInt(health);
            b.writeInt(active ? 0 : 1);
            b.writeInt(PLACEHOLDER_AVATAR);
            b.writeInt(0);
            b.writeByte(skills.length);
            b.writeShort(skills.length);
            for (Object[] skill : skills) {
                b.writeShort((Integer) skill[0]);
                b.writeShort((Integer) skill[1]);
                b.writeByte((Integer) skill[2]);
                b.writeByte((Integer) skill[3]);
                b.writeByte((Integer) skill[4]);
                b.writeByte(0);
                b.writeUTF((String) skill[5]);
                b.writeShort(0);
            }
            b.writeUTF(name);
        }

        /** A 236 body: the pet follows the character */
        byte[] appearance(long characterId) {
            Body b = new Body();
            b.writeInt((int) id);
            b.writeLong(id);
            b.writeUTF(name);
            b.writeByte(0);
            b.writeLong(characterId);
            b.writeInt(PLACEHOLDER_AVATAR);
            b.writeByte(0);
            return b.toByteArray();
        }
    }

    /** The row of QUESTS with this id, or null. */
    static Object[] quest(int id) {
        for (Object[] q : QUESTS) {
            if ((Integer) q[0] == id) {
                return q;
            }
        }
        return null;
    }

    /** A quest's state as a character has it: the state, not tracked, nothing done. */
    static int[] questState(Object[] q, int state) {
        int[] s = new int[2 + ((Object[][]) q[7]).length];
        s[0] = state;
        return s;
    }

    /** A quest's details page: its name, each objective with the count done, its reward. */
    static byte[] questDetails(Object[] q, int[] s) {
        Object[][] objectives = (Object[][]) q[7];
        String[] lines = new String[objectives.length + 3];
        lines[0] = (String) q[1];
        for (int i = 0; i < objectives.length; i++) {
            lines[1 + i] = objectives[i][3] + " " + s[2 + i] + "/" + objectives[i][2];
        }
        lines[objectives.length + 1] = "Reward: " + q[6];
        lines[objectives.length + 2] = s[1] != 0 ? "Tracked" : "Not tracked";
        return compiledText(lines);
    }

    /** A quest as NetworkClient.readTask reads it after its id and state: byte level, UTF
     * name, [short n + n bytes details], int reward, short map, byte n objectives, each UTF name,
     * byte count needed, byte count done. */
    static void writeQuest(Body b, Object[] q, int[] s, byte[] details) {
        Object[][] objectives = (Object[][]) q[7];
        b.writeByte((Integer) q[5]);
        b.writeUTF((String) q[1]);
        if (details != null) {
            b.writeShort(details.length);
            b.write(details);
        }
        b.writeInt((Integer) q[6]);
        b.writeShort(START_MAP);
        b.writeByte(objectives.length);
        for (int i = 0; i < objectives.length; i++) {
            b.writeUTF((String) objectives[i][3]);
            b.writeByte((Integer) objectives[i][2]);
            b.writeByte(s[2 + i]);
        }
    }

    /** Lines as the client's rich-text panel reads them: the strings, no images, one text
     * reference (byte 84, short index) a line, lines apart by byte 66. */
    static byte[] compiledText(String... lines) {
        Body b = new Body();
        b.writeShort(lines.length);
        for (String line : lines) {
            b.writeUTF(line);
        }
        b.writeShort(0);
        b.writeShort(lines.length);
        b.writeShort(-1);
        b.writeShort(0);
        b.writeShort(0);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                b.writeByte(66);
            }
            b.writeByte(84);
            b.writeShort(i);
        }
        return b.toByteArray();
    }

    /** The record of this key, or null. */
    Rec findRec(long key) {
        for (Rec r : records) {
            if (r.key == key) {
                return r;
            }
        }
        return null;
    }

    /** Writes compiled text as a block: short n + n bytes. */
    static void writeText(Body b, String... lines) {
        byte[] text = compiledText(lines);
        b.writeShort(text.length);
        b.write(text);
    }

    /** A record of the browser. */
    static final class Rec {
        final int category;
        final long key;
        final String title;
        final String author;
        final String line;
        int rating;
        int rated;
        int uses;
        byte[] data = new byte[0];
        GameCharacter givenTo;

        Rec(int category, long key, String title, String author, String line) {
            this.category = category;
            this.key = key;
            this.title = title;
            this.author = author;
            this.line = line;
        }

        /** Category 0, seven notes (two pages); category 1, six songs (two pages). */
        static List<Rec> starting() {
            String[][] notes = {
                {"Harbour map", "Ada", "The docks lie east of the market."},
                {"Old letter", "Ben", "Meet me by the lighthouse at dusk."},
                {"Recipe book", "Cy", "Bake the bread with sea salt."},
                {"Ship log", "Dee", "Fair winds and a calm sea all week."},
                {"Tide table", "Eli", "High water comes at noon."},
                {"Star chart", "Fay", "Follow the north star home."},
                {"Trade ledger", "Gus", "Ten barrels of salt fish sold."},
            };
            String[][] songs = {
                {"Ballad", "Hal", "A sailor sang of a far away shore."},
                {"Riddle", "Ivy", "What has keys but opens no lock?"},
                {"Lullaby", "Jo", "Hush now, the waves are sleeping."},
                {"Sea shanty", "Kit", "Haul away, haul away the rope."},
                {"Fable", "Lu", "The fox and the crow shared bread."},
                {"Proverb", "Max", "Calm seas never made a good sailor."},
            };
            List<Rec> list = new ArrayList<Rec>();
            for (int i = 0; i < notes.length; i++) {
                list.add(new Rec(0, 5000 + i, notes[i][0], notes[i][1], notes[i][2]));
            }
            for (int i = 0; i < songs.length; i++) {
                list.add(new Rec(1, 6000 + i, songs[i][0], songs[i][1], songs[i][2]));
            }
            return list;
        }
    }

    static final class Body {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        void writeByte(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeShort(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeInt(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void writeLong(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void write(byte[] b) {
            writeBytes(b, 0, b.length);
        }

        void writeBytes(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        void writeUTF(String s) {
            try {
                out.writeUTF(s);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 255) << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8)
                | (b[off + 3] & 255);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
