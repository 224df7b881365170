package app.config;

import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

/**
 * The currency codes a purchase may name: the ISO 4217 codes the platform knows.
 */
public class EventWhitelist {
    /**
     * Holds codes such as "USD". Unmodifiable, so adding or removing throws.
     */
    public static final Set<String> events;

    static {
        Set<String> codes = new HashSet<String>();
        // Built once, when the class loads.
        for (Currency currency : Currency.getAvailableCurrencies()) {
            codes.add(currency.getCurrencyCode());
        }
        events = Collections.unmodifiableSet(codes);
    }
}
