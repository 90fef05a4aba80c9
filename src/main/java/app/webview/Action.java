/*
 * Turns XML elements into Action records. createFromNodeList reads every attribute from a list of
 * action elements and stamps each action with the caller's region and enabled flag.
 * createFromScheduleElement builds a webhook action with a fixed source and target and an empty
 * region. Results are plain public fields for callers to read.
 */
package app.webview;

import app.core.Region;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.w3c.dom.Element;

import uk.org.galrivio.log.Log2;

/**
 * An action read from a layout's action elements or from a schedule element.
 */
public final class Action {
    public int widgetId;
    public int sourceId;
    public String source;
    public String actionType;
    public String triggerType;
    public String triggerCode;
    public boolean enabled;
    public Region region;

    public int targetId;

    public String target;

    public String layoutCode;
    public String commandCode;

    // builds one action per element; elements that fail to parse are logged and skipped
    static public ArrayList createFromNodeList( ArrayList nodeList, int left, int top, int width, int height, boolean referrable) {
        ArrayList ret = new ArrayList();
        for (Object obj: nodeList) {
            // The cast sits outside the try, so an entry that is not an Element ends the whole
            // call with an exception instead of being skipped.
            Element element = (Element) obj;
            try {
                Action action = new Action();
                // the id is only checked to be numeric
                Integer.parseInt(element.getAttribute("id"));
                action.actionType = element.getAttribute("actionType");
                action.triggerType = element.getAttribute("triggerType");
                action.triggerCode = element.getAttribute("triggerCode");
                // Missing attributes come back from the DOM as empty strings and default to 0. A
                // present but non-numeric value throws and drops the whole element: widgetId=""
                // gives 0, while widgetId="x" skips the action.
                action.widgetId = (!Strings.isNullOrEmpty(element.getAttribute("widgetId"))) ? Integer.parseInt(element.getAttribute("widgetId")) : 0;
                action.sourceId = (!Strings.isNullOrEmpty(element.getAttribute("sourceId"))) ? Integer.parseInt(element.getAttribute("sourceId")) : 0;
                action.source = element.getAttribute("source");
                action.targetId = (!Strings.isNullOrEmpty(element.getAttribute("targetId"))) ? Integer.parseInt(element.getAttribute("targetId")) : 0;
                action.target = element.getAttribute("target");
                action.layoutCode = element.getAttribute("layoutCode");
                action.commandCode = element.getAttribute("commandCode");
                // Every action from one call shares the same enabled flag and the same region box.
                action.enabled = referrable;
                action.region = new Region(left,top,width,height);
                ret.add(action);
            } catch (Exception e) {
                Log2.setTag("XFA:Action").debug("createFromNodeList: failed to create action from node, e = %s",e.getMessage());
            }
        }
        return ret;
    }

    static public Action createFromScheduleElement(Element node) {
        Action action = new Action();
        // the schedule id is only checked to be numeric
        Integer.parseInt(node.getAttribute("scheduleid"));
        // Schedule actions are always webhook-triggered against the screen, disabled, and given a
        // zero-size region. A non-numeric scheduleid throws to the caller, since nothing here
        // catches it.
        action.widgetId = 0;
        action.sourceId = 0;
        action.source = "schedule";
        action.targetId = 0;
        action.target = "screen";
        action.actionType = node.getAttribute("actionType");
        action.triggerType = "webhook";
        action.triggerCode = node.getAttribute("triggerCode");
        action.layoutCode = node.getAttribute("layoutCode");
        action.commandCode = node.getAttribute("commandCode");
        action.enabled = false;
        action.region = new Region(0,0,0,0);
        return action;
    }
}
