package payment.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The US states of a card holder's billing address, each with its cities, from states.properties. */
public final class CityCatalog {
    /**
     * Filled once by the first getAll and kept. A read error keeps the lines read before it.
     */
    private static CityCatalog[] all;

    public final String code;
    private final String name;
    public final String[] cities;

    private CityCatalog(String code, String name, String[] cities) {
        this.code = code;
        this.name = name;
        this.cities = cities;
    }

    public String getName() {
        return name;
    }

    /** All states in file order. */
    public static synchronized CityCatalog[] getAll() {
        if (all == null) {
            List<CityCatalog> list = new ArrayList<CityCatalog>();
            InputStream in = CityCatalog.class.getResourceAsStream("states.properties");
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    int bar = line.indexOf('|');
                    // Skips comments, lines without '=', and lines whose '|' is missing or comes
                    // before '='. Each entry reads code=name|city,city.
                    if (line.startsWith("#") || eq < 0 || bar < eq) {
                        continue;
                    }
                    // For example, "TX=Texas|Austin,Dallas" gives code TX, name Texas and the
                    // cities Austin and Dallas.
                    list.add(new CityCatalog(line.substring(0, eq), line.substring(eq + 1, bar),
                            line.substring(bar + 1).split(",")));
                }
                r.close();
            } catch (IOException e) {
                Logger.warn("Could not read the states", e);
            }
            // This is set even after an IOException, so the file is never read a second time.
            all = list.toArray(new CityCatalog[0]);
        }
        return all;
    }

    /** The state with this code, ignoring case; null when there is none. */
    public static CityCatalog find(String code) {
        for (CityCatalog c : getAll()) {
            if (c.code.equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }
}
