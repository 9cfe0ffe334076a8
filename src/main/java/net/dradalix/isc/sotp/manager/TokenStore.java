package net.dradalix.isc.sotp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OTP tokens, in SharedPreferences "tokens" (id to JSON, the secret encrypted under the
 * session key by EncryptedBytesAdapter) and "tokenOrder" (the ids, first shown first).
 */
public class TokenStore {

    // The card's two SMS number groups in a label such as "رمز اول*123456***7890".
    private static final Pattern CARD_NUMBERS = Pattern.compile("(\\d{6})\\*+(\\d{4})");
    /**
     * Both the preferences file name and the key inside it.
     */
    private static final String ORDER = "tokenOrder";

    private final SharedPreferences tokens;
    private final SharedPreferences order;
    /**
     * Shared by all instances; the adapter encrypts and decrypts byte[] fields, which for OtpUri
     * means the secret.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new EncryptedBytesAdapter()).create();

    public TokenStore(Context context) {
        tokens = context.getSharedPreferences("tokens", Context.MODE_PRIVATE);
        order = context.getSharedPreferences(ORDER, Context.MODE_PRIVATE);
    }

    /**
     * The token ids in order.
     */
    public List<String> getTokens() {
        // A fresh mutable copy: Arrays.asList alone is fixed-size, and save and removeAt add and
        // remove in place. An empty store gives an empty list.
        return new ArrayList<>(Arrays.asList(gson.fromJson(order.getString(ORDER, "[]"), String[].class)));
    }

    public List<String> getUris() {
        List<String> uris = new ArrayList<>();
        for (String id : getTokens())
            uris.add(read(id).toString());
        return uris;
    }

    public int size() {
        return getTokens().size();
    }

    /**
     * Reads the token with the session's current key and IV.
     */
    public OtpUri get(int index) {
        // An index outside the order throws IndexOutOfBoundsException.
        return read(getTokens().get(index));
    }

    /**
     * Puts the token first, replacing a stored token with the same id. A null token is ignored.
     */
    public void save(OtpUri uri) {
        if (uri == null)
            return;
        List<String> ids = getTokens();
        // Removing the id first means a re-saved token moves to the front instead of appearing
        // twice.
        ids.remove(uri.getId());
        ids.add(0, uri.getId());
        tokens.edit().putString(uri.getId(), gson.toJson(uri)).apply();
        // apply writes in the background, so the two files are not updated atomically together.
        order.edit().putString(ORDER, gson.toJson(ids)).apply();
    }

    /**
     * Removes the token at the index; an index outside the store (-1 for a missing id) does
     * nothing.
     */
    public void removeAt(int index) {
        List<String> ids = getTokens();
        if (index < 0 || index >= ids.size())
            return;
        // List.remove(int) returns the removed id, and the token's entry is removed under that id.
        tokens.edit().remove(ids.remove(index)).apply();
        order.edit().putString(ORDER, gson.toJson(ids)).apply();
    }

    public void clear() {
        tokens.edit().clear().apply();
        order.edit().clear().apply();
    }

    /**
     * The cards in store order, keyed by their 6 + 4 SMS digits: name = the 6 digits, issuer =
     * the 4 digits, cardLabel = the card's label, entries = the card's tokens.
     */
    public LinkedHashMap<String, TokenRecord> getCardMap() {
        LinkedHashMap<String, TokenRecord> cards = new LinkedHashMap<>();
        for (String id : getTokens()) {
            OtpUri uri = read(id);
            Matcher numbers = CARD_NUMBERS.matcher(uri.getLabel());
            // Tokens whose label has no 6-digit and 4-digit groups are left out of the map.
            if (!numbers.find())
                continue;
            // The 6 + 4 digits joined, e.g. "1234567890" for "123456***7890".
            String key = numbers.group(1) + numbers.group(2);
            TokenRecord card = cards.get(key);
            if (card == null) {
                card = new TokenRecord();
                card.setName(numbers.group(1));
                card.setIssuer(numbers.group(2));
                // The card label is taken from the card's first token in store order.
                card.setCardLabel(uri.cardLabel);
                card.setEntries(new ArrayList<OtpUri>());
                cards.put(key, card);
            }
            // Entries keep store order, so a card's first-shown token comes first.
            card.getEntries().add(uri);
        }
        return cards;
    }

    private OtpUri read(String id) {
        return gson.fromJson(tokens.getString(id, null), OtpUri.class);
    }
}
