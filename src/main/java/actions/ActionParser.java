package actions;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * Finds the action elements that belong to one element of a layout file: the action children of
 * its own actions element. Actions of nested regions or media are left to those.
 */
public final class ActionParser {
    private ActionParser() {
    }

    public static ArrayList<Element> parse(Element owner) {
        ArrayList<Element> result = new ArrayList<>();
        if (owner == null) {
            return result;
        }
        for (Node child = owner.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals("actions")) {
                for (Node action = child.getFirstChild(); action != null; action = action.getNextSibling()) {
                    if (action instanceof Element && action.getNodeName().equals("action")) {
                        result.add((Element) action);
                    }
                }
            }
        }
        return result;
    }
}
