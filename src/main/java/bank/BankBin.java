/*
 * Maps a card number to a bank by matching its leading digits against each constant's BIN list. It
 * also gives that bank's background resource and text colour for drawing the card. The lookup
 * walks the constants in declaration order and returns the first whose BIN prefixes the number.
 * UNKNOWN carries no BINs, so it is reached only as the fallback.
 */
package bank;

import net.dradalix.isc.sotp.R;

/**
 * Iranian banks by card BIN (the first six digits of a card number), with the card background
 * (a colour resource, plain placeholder per bank) and a text colour readable on it.
 */
public enum BankBin {
    MELLI(R.color.bank_melli, Colors.LIGHT, "603799"),
    SEPAH(R.color.bank_sepah, Colors.LIGHT, "589210"),
    /**
     * A bank may list several BINs, and a number starting with any one of them picks this bank.
     */
    TOSEE_SADERAT(R.color.bank_tosee_saderat, Colors.LIGHT, "627648", "207177"),
    SANAT_MADAN(R.color.bank_sanat_madan, Colors.LIGHT, "627961"),
    KESHAVARZI(R.color.bank_keshavarzi, Colors.LIGHT, "603770", "639217"),
    MASKAN(R.color.bank_maskan, Colors.LIGHT, "628023"),
    POST_BANK(R.color.bank_post, Colors.LIGHT, "627760"),
    TOSEE_TAAVON(R.color.bank_tosee_taavon, Colors.LIGHT, "502908"),
    EGHTESAD_NOVIN(R.color.bank_eghtesad_novin, Colors.LIGHT, "627412"),
    PARSIAN(R.color.bank_parsian, Colors.LIGHT, "622106", "639194", "627884"),
    /**
     * Uses DARK text, as do KHAVARMIANEH and NOOR; every other bank uses LIGHT.
     */
    PASARGAD(R.color.bank_pasargad, Colors.DARK, "502229", "639347"),
    KARAFARIN(R.color.bank_karafarin, Colors.LIGHT, "627488", "502910"),
    SAMAN(R.color.bank_saman, Colors.LIGHT, "621986"),
    SINA(R.color.bank_sina, Colors.LIGHT, "639346"),
    SARMAYEH(R.color.bank_sarmayeh, Colors.LIGHT, "639607"),
    SHAHR(R.color.bank_shahr, Colors.LIGHT, "502806", "504706"),
    DEY(R.color.bank_dey, Colors.LIGHT, "502938"),
    SADERAT(R.color.bank_saderat, Colors.LIGHT, "603769"),
    MELLAT(R.color.bank_mellat, Colors.LIGHT, "610433", "991975"),
    TEJARAT(R.color.bank_tejarat, Colors.LIGHT, "627353", "585983"),
    REFAH(R.color.bank_refah, Colors.LIGHT, "589463"),
    ANSAR(R.color.bank_ansar, Colors.LIGHT, "627381"),
    HEKMAT(R.color.bank_hekmat, Colors.LIGHT, "636949"),
    GARDESHGARI(R.color.bank_gardeshgari, Colors.LIGHT, "505416"),
    IRAN_ZAMIN(R.color.bank_iran_zamin, Colors.LIGHT, "505785"),
    RESALAT(R.color.bank_resalat, Colors.LIGHT, "504172"),
    AYANDEH(R.color.bank_ayandeh, Colors.LIGHT, "636214"),
    KOSAR(R.color.bank_kosar, Colors.LIGHT, "505801"),
    MEHR_IRAN(R.color.bank_mehr_iran, Colors.LIGHT, "606373"),
    MEHR_EGHTESAD(R.color.bank_mehr_eghtesad, Colors.LIGHT, "639370"),
    GHAVAMIN(R.color.bank_ghavamin, Colors.LIGHT, "639599"),
    KHAVARMIANEH(R.color.bank_khavarmianeh, Colors.DARK, "585947", "505809"),
    MELAL(R.color.bank_melal, Colors.LIGHT, "606256"),
    TOSEE(R.color.bank_tosee, Colors.LIGHT, "628157"),
    IRAN_VENEZUELA(R.color.bank_iran_venezuela, Colors.LIGHT, "581874"),
    NOOR(R.color.bank_noor, Colors.DARK, "507677"),
    MARKAZI(R.color.bank_markazi, Colors.LIGHT, "636795"),
    /** Any number whose first six digits are not a known BIN. */
    UNKNOWN(R.color.bank_unknown, Colors.LIGHT);

    private final int background;
    private final int textColor;
    private final String[] bins;

    /**
     * The varargs give UNKNOWN an empty array, so the lookup loop can never select it.
     */
    BankBin(int background, int textColor, String... bins) {
        this.background = background;
        this.textColor = textColor;
        this.bins = bins;
    }

    /** The card background, a resource id for View.setBackgroundResource. */
    public int getBackground() {
        return background;
    }

    /** The text colour as an ARGB int. */
    public int getTextColor() {
        return textColor;
    }

    /**
     * The bank whose BIN starts the number, or UNKNOWN.
     */
    public static BankBin getBankBinEnumByNumber(String number) {
        // A null number skips the search and yields UNKNOWN.
        if (number != null) {
            // Declaration order decides ties: if two banks shared a prefix, the earlier constant
            // would win.
            for (BankBin bank : values()) {
                for (String bin : bank.bins) {
                    // This is a prefix test on the raw string. "6037991234567890" matches MELLI,
                    // while a number shorter than six characters, or with spaces or dashes in its
                    // first six, matches nothing.
                    if (number.startsWith(bin)) {
                        return bank;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Both values are fully opaque ARGB (alpha byte FF), and getTextColor returns them unchanged
     * for direct use as a colour int.
     */
    private static final class Colors {
        static final int LIGHT = 0xFFFFFFFF;
        static final int DARK = 0xFF212121;
    }
}
