/*
 * Fills a card view: the bank matched from the card number sets the background and text colours,
 * then the title and a masked number are shown.
 */
package ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.BankBin;
import net.dradalix.isc.sotp.R;

abstract class CardViewBinder {

    static void render(View root, String cardNumber, String key, String title) {

        BankBin bankBin = BankBin.getBankBinEnumByNumber(cardNumber);

        RelativeLayout card = root.findViewById(R.id.card_view_layout);
        card.setBackgroundResource(bankBin.getBackground());

        TextView label = root.findViewById(R.id.card_label);
        if (title != null) {
            // A title equal to the text "null" is shown empty.
            title = title.equals("null") ? "" : title;
        }
        label.setText(title);
        label.setTextColor(bankBin.getTextColor());

        TextView number = root.findViewById(R.id.card_number);
        // Needs six or more characters; only the first six digits and the key stay visible.
        cardNumber = cardNumber.substring(0, 4) + "  " + cardNumber.substring(4, 6) + "XX"+ "  " + "XXXX" + "  " + key;
        number.setText(cardNumber);
        number.setTextColor(bankBin.getTextColor());

    }

}
