/*
 * Feeds page-4 service replies straight into the client's dispatcher, with no server. It checks
 * how the pick list is built and laid out, and how the question, refusal and confirmation steps
 * move the phase between 4 and 5. Each test starts from a fresh text table, reloaded layouts, no
 * open windows, and the client on its fourth page in phase 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules the service rests on: the last page's 606 is the pick list, its panel as high as
 * the room it is given; the last page's question, a refusal and the answer. */
public class ServiceRulesTest {
    private ByteArrayOutputStream bytes;
    private DataOutputStream body;

    @Before
    public void lastPage() {
        ResourceStore.texts = new String[1000];
        MenuBuilder.loadLayouts();
        MenuBuilder.hide();
        NetworkClient.pageTitles = new String[] {"1", "2", "3", "4"};
        NetworkClient.currentPage = NetworkClient.pageFour;
        NetworkClient.phase = 4;
        // A fresh buffer for each test keeps one test's body bytes out of the next.
        bytes = new ByteArrayOutputStream();
        body = new DataOutputStream(bytes);
    }

    /** The last page's list: the indices, two entries. */
    private void list() throws IOException {
        // Page 4, then the two service indices 7 and 8, then 2 entries, each a name, an id (20 and
        // 21) and a zero-length text block.
        body.writeByte(4);
        body.writeByte(7);
        body.writeByte(8);
        body.writeByte(2);
        for (int i = 0; i < 2; i++) {
            body.writeUTF("E" + i);
            body.writeInt(20 + i);
            body.writeShort(0);
        }
    }

    @Test
    public void theLastPagesReplyIsTheListOverTheWholeFrameWithItsIndices() throws IOException {
        Screen page = MenuBuilder.findScreen(MenuBuilder.PICK_PAGE);
        list();
        GameHarness.dispatch(606, bytes);
        assertEquals(7, NetworkClient.serviceIndexA);
        assertEquals(8, NetworkClient.serviceIndexB);
        // Element 1 of the list's script is 21, the id of the second entry, E1.
        assertEquals(21, ((int[]) MenuBuilder.findScreen(MenuBuilder.PICK_LIST).getScript())[1]);
        // A list of entries brings no unit previews.
        assertNull(ItemMenu.previewUnits);
        // The panel starts 4 pixels below item 29 and is 12 pixels shorter than it, so it fits
        // inside the room item 29 gives.
        assertEquals(page.getY(29) + 4, page.getY(MenuBuilder.PICK_PANEL));
        assertEquals(page.getHeight(29) - 12, page.getItem(MenuBuilder.PICK_PANEL).height);
    }

    @Test
    public void theQuestionComesOnceARefusalAsksAgainAndTheAnswerClosesTheList() throws IOException {
        list();
        GameHarness.dispatch(606, bytes);
        // Reply byte 0 followed by step 4 carries the question; the client moves to phase 5 and
        // opens the page window for it.
        body.writeByte(0);
        body.writeByte(4);
        body.writeUTF("Sure?");
        GameHarness.dispatch(607, bytes);
        assertEquals(5, NetworkClient.phase);
        assertTrue(MenuBuilder.hasScreen(MenuBuilder.PAGE_WINDOW));
        // A leading 1 is a refusal with its reason, and the phase drops back to 4 so the question
        // can be asked again.
        body.writeByte(1);
        body.writeUTF("No gold");
        GameHarness.dispatch(607, bytes);
        assertEquals(4, NetworkClient.phase);
        // Step 5 confirms: the phase stays 4 and the pick list closes.
        body.writeByte(0);
        body.writeByte(5);
        body.writeUTF("Done");
        GameHarness.dispatch(607, bytes);
        assertEquals(4, NetworkClient.phase);
        assertFalse(MenuBuilder.hasScreen(MenuBuilder.PICK_LIST));
    }
}
