package app.core;

import org.w3c.dom.Element;

/**
 * One criteria element of a schedule item, command, action or data connector: it holds while the
 * value stored under key in the CriteriaManager meets condition against value. name is the same key
 * under the name the CriteriaManager reads.
 */
public final class Criteria {
    /**
     * "weather" for criteria the CMS must supply weather values for, else the metric's own type.
     */
    public String type = "";
    public String key;
    public String name;
    /**
     * contains, eq, ncontains, neq, set, gt, gte, lt or lte.
     */
    public String condition;
    public String value;

    /**
     * Reads {@code <criteria metric="key" condition="eq" type="weather">value</criteria>}. A value
     * attribute is taken before the element's text.
     */
    public static Criteria parse(Element element) {
        Criteria criteria = new Criteria();
        criteria.key = firstOf(element, "metric", "key", "name");
        criteria.name = criteria.key;
        criteria.condition = element.getAttribute("condition");
        criteria.type = element.getAttribute("type");
        criteria.value = element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent().trim();
        return criteria;
    }

    public static String firstOf(Element element, String... attributes) {
        for (String attribute : attributes) {
            if (!element.getAttribute(attribute).isEmpty()) {
                return element.getAttribute(attribute);
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return type + ":" + key + " " + condition + " " + value;
    }
}
