/*
 * Robolectric tests of TokenStore covering which tokens save keeps and in what order, how tokens
 * group into cards, removal by index, and whether a stored secret depends on the session's key.
 * Each test starts from a cleared store, under a session that has a password and a device key.
 */
package net.dradalix.isc.sotp.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import token.SeedToken;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    private final SeedToken session = new SeedToken();
    private TokenStore store;

    @Before
    public void setUp() {
        SessionManager.init(RuntimeEnvironment.getApplication());
        session.setPassword("Passw0rd!");
        session.setDeviceKey("ABCDEFGHIJKLMNOP");
        SessionManager.getInstance().setSession(session);
        store = new TokenStore(RuntimeEnvironment.getApplication());
        // Clearing ensures each test begins with no saved tokens.
        store.clear();
    }

    private static OtpUri card(String type, String numbers, String label) throws Exception {
        // Each label is a type, "*" and the card numbers; each token also gets a card label and a
        // show length of 4.
        return OtpUriTest.uri(type + "*" + numbers, OtpUriTest.SEED20, "&cardLabel=" + label + "&otpShowLength=4");
    }

    @Test
    public void saveReplacesSameIdFirstAndCardsGroupInStoreOrder() throws Exception {
        store.save(card("رمز اول", "111111***2222", "a"));
        store.save(card("رمز دوم", "111111***2222", "a"));
        store.save(card("رمز اول", "333333***4444", "b"));
        // This save has the same id as the first, so the store keeps three tokens, with this one
        // replacing the first.
        store.save(card("رمز اول", "111111***2222", "c"));

        assertEquals(Arrays.asList("رمز اول*111111***2222", "رمز اول*333333***4444", "رمز دوم*111111***2222"),
                store.getTokens());
        assertEquals(store.get(0).toString(), store.getUris().get(0));
        LinkedHashMap<String, TokenRecord> cards = store.getCardMap();
        // Cards group by the joined numbers, for example 111111***2222 gives "1111112222", and are
        // listed in the order their first token appears in the store.
        assertEquals(Arrays.asList("1111112222", "3333334444"), Arrays.asList(cards.keySet().toArray()));
        TokenRecord first = cards.get("1111112222");
        // The numbers before and after the asterisks become the card's name and issuer.
        assertEquals("111111", first.getName());
        assertEquals("2222", first.getIssuer());
        // The card label is "c", from the re-saved token, not its sibling's "a"; both tokens
        // sharing the numbers are the card's entries.
        assertEquals("c", first.getCardLabel());
        assertEquals(2, first.getEntries().size());

        // An index of -1 removes nothing, so only removeAt(1) takes a token, 333333***4444, which
        // leaves two.
        store.removeAt(-1);
        store.removeAt(1);
        assertEquals(2, store.size());
        assertFalse(store.getTokens().contains("رمز اول*333333***4444"));
    }

    @Test
    public void secretIsStoredUnderTheSessionKey() throws Exception {
        OtpUri uri = card("رمز اول", "111111***2222", "");
        store.save(uri);
        // Read back under the current key, the secret matches the original bytes.
        assertArrayEquals(uri.getSecret(), store.get(0).getSecret());
        // The token is kept in the "tokens" preferences as JSON under its id, with a secret field.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("tokens", 0).getString(uri.getId(), "");
        assertTrue(json.contains("\"secret\":\""));

        // Switching the session away from the new key makes the same stored secret read back as
        // different bytes.
        session.setUseNewKey(false);
        assertFalse(Arrays.equals(uri.getSecret(), store.get(0).getSecret()));
    }
}
