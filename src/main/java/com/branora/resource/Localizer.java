/*
 * Loads the key-value strings of one language from data/languages.xml into a map held by a single,
 * lazily created instance. The constructor tries the name of the default locale first, then
 * "en_UK". get returns the stored string or, when none is found, the key itself, so a missing
 * translation shows as its key. reset drops the instance, so the next getInstance loads the file
 * again.
 */
package com.branora.resource;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to decode strings from XML resources files
 */
public final class Localizer {
    private static Localizer instance;
    private HashMap<String, String> strings = null;

    private Localizer() {
        strings = new HashMap<>();
        // Locale.toString gives names such as "es_ES", which must match a language's name
        // attribute exactly.
        if (!loadLanguage(Locale.getDefault().toString())) {
            loadLanguage("en_UK");
        }
    }

    public static Localizer getInstance() {
        if (instance == null) {
            instance = new Localizer();
        }
        return instance;
    }

    public final String get(String key) {
        String str;
        if (strings != null && (str = strings.get(key)) != null) {
            return str;
        }
        return key;
    }

    public final boolean loadLanguage(String language) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            FileHandle read = Gdx.files.internal("data/languages.xml");
            Node languageNode = null;
            // The whole file is parsed again on every call.
            NodeList nl = db.parse(read.read()).getDocumentElement().getElementsByTagName("language");
            int len = nl.getLength();
            for (int i = 0; i < len; i++) {
                Node node = nl.item(i);
                String name = node.getAttributes().getNamedItem("name").getTextContent();
                if (name.equals(language)) {
                    languageNode = node;
                    break;
                }
            }
            // The map is cleared only once the language has been found, so asking for an unknown
            // language keeps the current strings.
            if (languageNode != null) {
                strings.clear();
                NodeList stringNodes = ((Element) languageNode).getElementsByTagName("string");
                int stringCount = stringNodes.getLength();
                for (int j = 0; j < stringCount; j++) {
                    NamedNodeMap nm = stringNodes.item(j).getAttributes();
                    String key = nm.getNamedItem("key").getTextContent();
                    String value = nm.getNamedItem("value").getTextContent()
                            .replace("<br />", "\n").replace("XdX", "\n");
                    strings.put(key, value);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void reset() {
        instance = null;
    }
}
