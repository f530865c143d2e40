// Merges library manifests into the app's, the part of Android's manifest merger this build needs:
// permissions, the application's components and meta-data (same-named components have their children merged),
// ${applicationId} and relative class names expanded, tools:node="remove" skipped, tools:* attributes dropped.
// Usage: java ManifestMerge.java <out> <app manifest> <library manifest>...
import java.io.File;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Reads the app manifest, indexes its application children by tag and android:name and its
 * permission names, then walks each library manifest in argument order, copying new permissions
 * and components into the app document and writing the indented result to the output path. Copies
 * go through imported and clean, which recursively strip, expand and qualify them before they are
 * compared or attached. The index and the permission set grow as entries are added, so a later
 * library's component with the same key merges into whatever copy came first.
 */
public class ManifestMerge {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Only these children of a library's application element are copied; any other tag there is
     * ignored.
     */
    static final Set<String> COMPONENTS = Set.of("activity", "activity-alias", "service", "receiver", "provider", "meta-data", "uses-library");

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(new File(args[1]));
        Element root = app.getDocumentElement();
        String appPackage = root.getAttribute("package");
        Element application = first(root, "application");
        Map<String, Element> byName = new HashMap<>();
        // A missing android:name reads as the empty string, so unnamed children of one tag share a
        // key such as "meta-data:" and the last one put wins.
        for (Element e : children(application)) byName.put(e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name"), e);
        Set<String> permissions = new HashSet<>();
        for (Element e : children(root)) if (e.getTagName().equals("uses-permission")) permissions.add(e.getAttributeNS(ANDROID, "name"));

        // Libraries merge in argument order; a component's attributes come from whichever manifest
        // declared it first, since later duplicates only add children.
        for (int i = 2; i < args.length; i++) {
            Document lib = f.newDocumentBuilder().parse(new File(args[i]));
            Element libRoot = lib.getDocumentElement();
            String libPackage = libRoot.getAttribute("package");
            for (Element e : children(libRoot)) {
                if (e.getTagName().equals("uses-permission") && !removed(e)) {
                    String name = expand(e.getAttributeNS(ANDROID, "name"), appPackage, libPackage);
                    // The set holds expanded names, so a permission repeated within or across
                    // libraries is inserted once, always ahead of the application element.
                    if (permissions.add(name)) root.insertBefore(imported(app, e, appPackage, libPackage), application);
                }
            }
            Element libApplication = first(libRoot, "application");
            if (libApplication == null) continue;
            for (Element e : children(libApplication)) {
                if (!COMPONENTS.contains(e.getTagName()) || removed(e)) continue;
                Element copy = imported(app, e, appPackage, libPackage);
                // The key is taken after cleaning, so ".Foo" from package com.lib becomes
                // "activity:com.lib.Foo" and can match the app's fully qualified entry.
                String key = copy.getTagName() + ":" + copy.getAttributeNS(ANDROID, "name");
                Element existing = byName.get(key);
                if (existing == null) {
                    application.appendChild(copy);
                    byName.put(key, copy);
                } else {
                    // The library element's own attributes are dropped here; only its children
                    // move into the existing element.
                    for (Element child : children(copy)) existing.appendChild(child);
                }
            }
        }
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(new File(args[0])));
    }

    static boolean removed(Element e) {
        return "remove".equals(e.getAttributeNS(TOOLS, "node"));
    }

    static Element imported(Document app, Element e, String appPackage, String libPackage) {
        Element copy = (Element) app.importNode(e, true);
        clean(copy, appPackage, libPackage);
        return copy;
    }

    static void clean(Element e, String appPackage, String libPackage) {
        NamedNodeMap attributes = e.getAttributes();
        // Runs backwards because removing from the live attribute map shifts later indexes, and a
        // forward loop would skip the attribute after each removal.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attributes.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getName())) {
                e.removeAttributeNode(a);
            } else {
                a.setValue(expand(a.getValue(), appPackage, libPackage));
            }
        }
        if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(e.getTagName())) {
            String name = e.getAttributeNS(ANDROID, "name");
            // Only a leading dot is qualified: ".Main" with package com.lib becomes
            // "com.lib.Main", while a bare "Main" stays unchanged.
            if (name.startsWith(".")) e.setAttributeNS(ANDROID, "android:name", libPackage + name);
        }
        // children returns a fresh list, so removing a child here does not disturb the loop.
        for (Element child : children(e)) {
            if (removed(child)) e.removeChild(child); else clean(child, appPackage, libPackage);
        }
    }

    static String expand(String value, String appPackage, String libPackage) {
        // Replaces every occurrence; if the app root has no package attribute the placeholder
        // becomes the empty string.
        return value.replace("${applicationId}", appPackage);
    }

    static Element first(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * Only direct element children are listed; text and comment nodes are skipped.
     */
    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }
}
