/*
 * Loads a country list from the XML asset country_names_ISO_codes.xml into one shared instance and
 * answers lookups on it. The first getCountries call parses the file through parseCountries. That
 * method opens the asset with loadAssets, keeps each entry keyed by ISO code and also fills a
 * name-to-ISO map. Later calls reuse the parsed map and return a fresh list sorted by name.
 * getCallingCode stands apart and asks libphonenumber for the calling code of a dialed number.
 */
package com.zalrebex.zangj.smiley;

import android.content.res.AssetManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CountryCodes {

    private final static String logTag = CountryCodes.class.getSimpleName();

    /**
     * Created when the class loads; the constructor leaves entries null, so nothing is parsed
     * until the first getCountries call.
     */
    private static CountryCodes instance = new CountryCodes();
    /**
     * Set by loadAssets and read by parseCountries, whose finally block closes its reader, so one
     * reader serves a single parse.
     */
    private InputSource xmlSource;

    private Map<String, String> countryToIso;
    private Map<String, CountryEntry> entries;

    private CountryCodes() {
        countryToIso = new TreeMap<>();
        entries = null;
    }

    /**
     * Scans the name-sorted list, so when several countries share a calling code the one whose
     * name sorts first is returned; no match gives an empty string.
     */
    public String getCountryNameByCode(String key) {
        for (CountryEntry entry : getCountries()) {
            if (entry.code.equals(key)) {
                return entry.countryName;
            }
        }
        return "";
    }

    /**
     * Opens the asset only while nothing has been parsed yet; once entries exists the call does
     * nothing.
     */
    public void loadAssets(AssetManager assetManager) throws Exception {
        if(entries == null) {
            InputStream raw = assetManager.open("country_names_ISO_codes.xml");
            Reader rd = new InputStreamReader(raw, "UTF-8");
            xmlSource = new InputSource(rd);
        }
    }

    public static CountryCodes getInstance() {
        return instance;
    }

    /**
     * Parses at most once: a parse that throws is logged inside parseCountries, and the entries
     * read before the failure become the cached result. Sorting uses CountryEntry.compareTo, a
     * case-insensitive name comparison, so two entries whose names differ only in case collapse
     * into one in the set.
     */
    public List<CountryEntry> getCountries() {
        if (entries == null) {
            entries = parseCountries();
        }
        SortedSet<CountryEntry> nameOrderedEntries = new TreeSet();
        nameOrderedEntries.addAll(entries.values());
        return new ArrayList<CountryEntry>(nameOrderedEntries);
    }

    /**
     * Returns the value of the first child node of the first element named tag under element,
     * which is the text in <tag>text</tag>.
     */
    private String getTagText(String tag, Element element) {
        NodeList list = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node nval = list.item(0);
        return nval.getNodeValue();
    }

    private Map<String, CountryEntry> parseCountries() {
        Map<String, CountryEntry> entries = new TreeMap<>();
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            AssetManager assetManager = ZangiMainApplication.getContext().getAssets();

            // entries is still null here, so this opens a new reader from the application's
            // assets.
            loadAssets(assetManager);

            Document doc = dBuilder.parse(xmlSource);
            doc.getDocumentElement().normalize();

            // Each dict element is one country holding country, iso and code child tags; a
            // repeated iso overwrites the earlier entry in the TreeMap.
            NodeList nList = doc.getElementsByTagName("dict");
            for (int cursor = 0; cursor < nList.getLength(); cursor++) {
                Node nNode = nList.item(cursor);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nNode;

                    String country = getTagText("country", element);
                    String iso = getTagText("iso", element);
                    String code = getTagText("code", element);
                    entries.put(iso, new CountryEntry(iso, code, country));
                    countryToIso.put(country, iso);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        } finally {
            if (xmlSource != null && xmlSource.getCharacterStream() != null) {
                try {
                    xmlSource.getCharacterStream().close();
                } catch (IOException ignored) {
                }
            }
        }
        return entries;
    }

    /**
     * Returns the calling code as a decimal string, for example normalized digits 442071234567
     * give "44", and "-1" when parsing fails.
     */
    public String getCallingCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode;
        try {
            // normalizeNumber gives the digits without "+", which parse reads as international only with it
            countryCode = "" + phoneUtil.parse("+" + ContactUtils.normalizeNumber(number, ContactUtils.getCountryCode(), false), "").getCountryCode();
        } catch (NumberParseException e) {
            // The string passed in could not be parsed as a phone number.
            countryCode = "-1";
        }
        return countryCode;
    }

    public static class CountryEntry implements Serializable, Comparable {
        public String countryName;
        public String iso;
        public String code;

        @Override
        public int compareTo(Object another) {
            CountryEntry ce = (CountryEntry) another;
            return compareByName(ce);
        }

        /**
         * Argument order is ISO, calling code, then name, which differs from the field order
         * above.
         */
        public CountryEntry(String iso, String cc, String xcc) {
            this.countryName = xcc;
            this.iso = iso;
            this.code = cc;
        }

        public int compareByName(CountryEntry xce) {
            return countryName.compareToIgnoreCase(xce.countryName);
        }

    }
}
