/*
 * Turns the downloaded schedule.xml into lists of schedule items, commands, actions and data
 * connectors, then decides which items play. loadFromFile clears those lists, parses the XML and
 * hands each top-level element to parseScheduleItem, parseActions or parseDataConnectors by its
 * tag name; addLayouts can append extra pending items afterwards. resolveActiveItems filters
 * scheduleItems by time window, criteria, hourly play count, geofence and file validity.
 * resolveNormalAndInterrupts turns that result, plus an optional item from resolveAdspaceSpot,
 * into an hour-long playlist. The static helpers work only on the list passed in and on fields of
 * the items themselves, such as suffixValue, isActive, order and children.
 */
package app.core;

import android.content.Context;

import app.quavalor.Utils;
import app.webview.Action;
import app.webview.DataConnector;
import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import app.command.ScheduledCommand;
import report.ErrorReport;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;
import util.converter.AbstractConverter;
import app.events.LayoutEntry;
import app.events.WeatherRequest;
import exceptions.InvalidScheduleException;
import de.greenrobot.event.EventBus;

/**
 * The lists are raw ArrayLists; their element types come from the code that fills them:
 * ScheduleItem, ScheduledCommand, Action, DataConnector and String.
 */
public final class ScheduleManager {

    /**
     * Holds items from layout, default and overlays elements plus any added by addLayouts; only
     * loadFromFile empties it, so repeated addLayouts calls keep adding.
     */
    public final ArrayList scheduleItems = new ArrayList();

    /**
     * Only commands whose criteria were all active at load time are kept; criteria are not checked
     * again later in this class.
     */
    public final ArrayList commands = new ArrayList();

    /**
     * Holds only actions of the highest priority found by parseActions, and only those whose
     * window contains the moment of parsing.
     */
    public final ArrayList actions = new ArrayList();

    /**
     * Filled by parseDataConnectors with the same highest-priority rule as actions, plus a check
     * that the connector's js file is valid.
     */
    public final ArrayList dataConnectors = new ArrayList();

    /**
     * Text of each child element of a dependants element; loadFromFile does not clear it up front,
     * so a schedule without that element keeps the previous list.
     */
    public final ArrayList globalDependants = new ArrayList();

    public final Context context;

    /**
     * Read with an item's sequence as key and compared with the item's childCount, parsed from
     * maxPlaysPerHour.
     */
    public final CachedValueStore playCountStore;

    /**
     * Pattern used for the fromdt, todt and date attributes; Joda's parseLocalDateTime throws
     * IllegalArgumentException on text that does not match, including an empty attribute.
     */
    public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public ScheduleItem defaultItem;

    /**
     * When PlayerSettings.expireModifiedLayouts is false, an item with this layout id skips the
     * file checks in resolveActiveItems; 0 until set from outside.
     */
    public int currentLayoutId = 0;

    /**
     * Source of ads, shareOfVoice, duration and lastFillDate used by resolveAdspaceSpot.
     */
    public final AdspaceExchangeManager adspaceManager;

    public ScheduleManager(Context context, AdspaceExchangeManager adspaceManager, CachedValueStore playCountStore, ScheduleItem defaultItem) {
        this.context = context;
        this.adspaceManager = adspaceManager;
        this.playCountStore = playCountStore;
        this.defaultItem = defaultItem;
    }

    /**
     * Finds the next time the schedule should be checked again, starting at one day ahead and only
     * ever lowering that value. Example: now plus 2 h for an active item's end and now plus 1 h
     * for an inactive item's start gives now plus 1 h.
     */
    public static LocalDateTime latestEndTime(ArrayList eventItems) {
        Iterator items;
        LocalDateTime now = new LocalDateTime();
        // One day ahead is the result when no item or criterion gives anything sooner, including
        // for an empty list.
        LocalDateTime latestEnd = new LocalDateTime().plusDays(1);
        items = eventItems.iterator();

        do {
            if (!items.hasNext()) {
                break;
            }

            ScheduleItem s = (ScheduleItem) items.next();
            // Both thresholds are rebuilt for each item from the current clock; an item starting
            // more than 50 years ago or ending more than 50 days ahead is treated as open-ended.
            LocalDateTime start = new LocalDateTime().minusYears(50);
            LocalDateTime end = new LocalDateTime().plusDays(50);
            ArrayList regions = s.regions;
            // For an open-ended item its own times are ignored and only the expiry of each of its
            // criteria can lower the result.
            if (s.startTime.isBefore(start) || s.endTime.isAfter(end)) {

                if (!regions.isEmpty()) {
                    Iterator criteriaIterator = regions.iterator();

                    do {
                        if (!criteriaIterator.hasNext()) {
                            break;
                        }
                        Criteria region = (Criteria) criteriaIterator.next();

                        try {
                            // A criterion whose expiry cannot be read is skipped, so one bad key
                            // does not stop the scan of the remaining criteria and items.
                            LocalDateTime cNextCheck = CriteriaManager.getInstance().getExpiry(region.key);
                            if (cNextCheck.isBefore(latestEnd)) {
                                latestEnd = cNextCheck;
                            }
                        } catch (Exception exception) {
                        }
                    }
                    while (true);
                }

            } else {
                // Items that have already ended contribute nothing.
                if (!s.endTime.isBefore(now)) {

                    // An inactive item contributes its start time, and an active one its end time;
                    // isActive is set by resolveActiveItems.
                    if (!s.isActive) {
                        if (s.startTime.isBefore(latestEnd)) {
                            latestEnd = s.startTime;
                        }
                    } else if (s.endTime.isBefore(latestEnd)) {
                        latestEnd = s.endTime;
                        // For an active item, criteria expiries are only consulted when its end
                        // time has just lowered the result; otherwise they are not looked at.
                        if (!regions.isEmpty()) {
                            Iterator activeCriteriaIterator = regions.iterator();
                            do {
                                if (!activeCriteriaIterator.hasNext()) {
                                    break;
                                }
                                Criteria region = (Criteria) activeCriteriaIterator.next();

                                try {
                                    LocalDateTime cNextCheck = CriteriaManager.getInstance().getExpiry(region.key);
                                    if (cNextCheck.isBefore(latestEnd)) {
                                        latestEnd = cNextCheck;
                                    }
                                } catch (Exception exception2) {

                                }
                            }
                            while (true);
                        }
                    }

                }
            }
        }
        while (true);

        return latestEnd;
    }

    /**
     * Picks the overlays to show: of items with hasSuffix set, keeps those at the highest
     * priorityLevel, numbered by suffixValue in list order. Example: overlays at levels 0, 2, 2, 1
     * give the two level-2 items with suffixValue 1 and 2.
     */
    public static ArrayList filterOverlays(ArrayList schedule) {

        ArrayList overlays = new ArrayList();
        ArrayList overlayPending;
        int priority;
        overlayPending = new ArrayList();
        // Starting at 0 means overlays with a negative priorityLevel are never kept.
        priority = 0;
        for (ScheduleItem s : (ArrayList< ScheduleItem >) schedule) {
            if (!s.hasSuffix) {

                continue;
            }

            // Pending overlays are collected separately, whatever their level, and replace the
            // normal result when there is at least one; their suffixValue is not set.
            if (s.isPending) {
                overlayPending.add(s);
                continue;
            }

            if (s.priorityLevel > priority) {

                priority = s.priorityLevel;
                // Items removed by this clear keep the suffixValue they were given earlier in the
                // loop.
                overlays.clear();
            }

            if (s.priorityLevel == priority) {
                s.suffixValue = overlays.size() + 1;
                overlays.add(s);
            }
        }
        if (overlayPending.size() > 0) {
            return overlayPending;

        }
        else return overlays;

    }

    /**
     * Keeps items flagged isExpired, which parseScheduleItem sets from syncEvent="1", that are not
     * overlays, repeating, isPriority() or pending. Of those, only the highest priorityLevel
     * survives, numbered 1..n through suffixValue in list order; an empty list results when none
     * qualify.
     */
    public static ArrayList filterSyncEvents(ArrayList schedule) {

        ArrayList syncEvents = new ArrayList();
        int priority;
        priority = 0;
        for (ScheduleItem s : (ArrayList<  ScheduleItem >) schedule) {
            if (s.hasSuffix || s.isRepeating || s.isPriority() || s.isPending || !s.isExpired) {
                continue;
            }

            if (s.priorityLevel > priority) {
                priority = s.priorityLevel;
                syncEvents.clear();
            }

            if (s.priorityLevel == priority) {
                s.suffixValue = syncEvents.size() + 1;
                syncEvents.add(s);
            }

        }
        return syncEvents;

    }

    /**
     * Builds one item from a layout, default or overlays child element; type receives the tag
     * name, and for overlays it is the parent tag, not the child's. A missing or non-numeric file,
     * priority or scheduleid attribute, or a bad date, throws out of this method and so stops
     * loadFromFile.
     */
    public final ScheduleItem parseScheduleItem(Element el, String type) {
        ScheduleItem s = new ScheduleItem();
        s.type = type;
        s.layoutId = Integer.parseInt(el.getAttribute("file"));

        // The file name is built from the layout id and the .xlf suffix; resolveActiveItems checks
        // this name with FileStorage.
        s.fileName = Utils.appendIntAndString(new StringBuilder(), s.layoutId, ".xlf");

        s.isPending = false;
        // Only default elements repeat; resolveActiveItems lets repeating items through without a
        // time check, and resolveNormalAndInterrupts falls back to the first of them.
        s.isRepeating = s.type.equals("default");

        String dependents = el.getAttribute("dependents");
        // The dependents attribute is split on commas without trimming; for example "a,b" gives
        // two entries. Child dependents elements found below are appended to the same list.
        boolean hasDependents = !Strings.isNullOrEmpty(dependents);

        if (hasDependents) {
            s.mediaList = new ArrayList<String>();
            //noinspection ConstantConditions,ConstantConditions
            s.mediaList.addAll(Arrays.asList(dependents.split(",")));
        } else {
            s.mediaList = new ArrayList<String>();
        }

        // Times, priority and sequence are read only for layout and overlays elements. A default
        // element gets a fixed window, priority 0 and sequence -1, and the window does not matter
        // because isRepeating already lets it through.
        if (type.equals("layout") || type.equals("overlays")) {
            s.startTime = dateFormatter.parseLocalDateTime(el.getAttribute("fromdt"));
            s.endTime = dateFormatter.parseLocalDateTime(el.getAttribute("todt"));
            s.priorityLevel = Integer.parseInt(el.getAttribute("priority"));
            s.sequence = Integer.parseInt(el.getAttribute("scheduleid"));
            s.hasSuffix = type.equals("overlays");
            // Read as a sync flag by filterSyncEvents and resolveNormalAndInterrupts despite the
            // field name.
            s.isExpired = el.getAttribute("syncEvent").equals("1");

            // Share of voice goes into priority; resolveNormalAndInterrupts replays an interrupt
            // until the durations added to its order reach this value. A non-numeric value is not
            // caught here.
            if (el.hasAttribute("shareOfVoice"))
                s.priority = Integer.parseInt(el.getAttribute("shareOfVoice"));
            // A negative duration is clamped to 0 and a non-numeric one is only logged, leaving
            // the item's duration at whatever ScheduleItem starts with.
            if (el.hasAttribute("duration")) {

                try {
                    int duration = Integer.parseInt(el.getAttribute("duration"));
                    if (duration < 0) {
                        Log2.setTag("XFA:ScheduleManager").warn("getScheduleItemFromElement: negative duration %s for layout %s, clamping to 0", duration,
                                s.layoutId);
                        duration = 0;
                    }
                    s.duration = duration;
                } catch (NumberFormatException nfe) {
                    Log2.setTag("XFA:ScheduleManager").warn("getScheduleItemFromElement: invalid duration '%s' for layout %s", el.getAttribute("duration"),
                            s.layoutId);
                }

            }

            // Geofencing is read only when both attributes exist; a non-numeric isGeoAware is not
            // caught here.
            if (el.hasAttribute("isGeoAware") && el.hasAttribute("geoLocation")) {
                s.hasGeofence = Integer.parseInt(el.getAttribute("isGeoAware")) == 1;
                s.geofenceName = el.getAttribute("geoLocation");
            }
            // If playCount fails to parse, isInterrupt and tag have already been assigned, so
            // groupCyclePlayback still groups the item.
            if (el.hasAttribute("cyclePlayback")) {
                try {
                    s.isInterrupt = Integer.parseInt(el.getAttribute("cyclePlayback")) == 1;
                    s.tag = el.getAttribute("groupKey");
                    s.count = Integer.parseInt(el.getAttribute("playCount"));
                } catch (NumberFormatException nfe) {
                    Log2.setTag("XFA:ScheduleManager").debug("getScheduleItemFromElement: invalid cycle playback configuration.");
                }

            }

            // A value above 0 makes resolveActiveItems drop the item once the play count stored
            // for its sequence reaches it.
            if (el.hasAttribute("maxPlaysPerHour")) {
                try {
                    s.childCount = Integer.parseInt(el.getAttribute("maxPlaysPerHour"));
                } catch (NumberFormatException nfe) {
                    Log2.setTag("XFA:ScheduleManager").debug("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }

            }
        } else {
            // Fill in some default values
            s.startTime = dateFormatter.parseLocalDateTime("2000-01-01 00:00:00");
            s.endTime = dateFormatter.parseLocalDateTime("2020-01-01 00:00:00");
            s.priorityLevel = 0;
            s.sequence = -1;
            s.hasSuffix = false;
        }

        // Only element children count: dependents children add their text to mediaList, and each
        // criteria child is parsed into regions, which resolveActiveItems checks.
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node childNode = nl.item(i);
            if (childNode instanceof Element) {
                if (childNode.getNodeName().equals("dependents")) {
                    NodeList dependentNodeList = childNode.getChildNodes();
                    for (int j = 0; j < dependentNodeList.getLength(); j++) {
                        Node dependentChild = dependentNodeList.item(j);
                        if (dependentChild instanceof Element) {
                            //noinspection ConstantConditions
                            s.mediaList.add(dependentChild.getTextContent());
                        }
                    }
                } else if (childNode.getNodeName().equals("criteria")) {
                    s.regions.add(Criteria.parse((Element) childNode));
                }
            }
        }

        return s;
    }

    /**
     * Rebuilds scheduleItems, commands, actions and data connectors from schedule.xml.
     * A missing file is reported
     * and leaves them empty. Invalid XML is reported and throws InvalidScheduleException. Any other exception
     * is reported and stops parsing, keeping whatever was already added.
     */
    public final void loadFromFile() throws InvalidScheduleException {
        Context context = this.context;
        ArrayList scheduleItems = this.scheduleItems;
        Context appContext;
        try {
            // The four lists are emptied before the file is opened, so a missing file leaves them
            // empty rather than holding the previous schedule.
            scheduleItems.clear();
            ArrayList commands = this.commands;
            commands.clear();
            ArrayList actions = this.actions;
            actions.clear();
            this.dataConnectors.clear();
            Context appContext0 = context.getApplicationContext();
            FileStorage fileStorage = FileStorage.getInstance(appContext0);
            appContext0 = context.getApplicationContext();
            // A missing file raises FileNotFoundException, handled by the first catch below.
            FileInputStream stream = fileStorage.openInputStream(appContext0, "schedule.xml");
            InputSource source = new InputSource(stream);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off resolution of external general and parameter entities for this parser;
                // a parser that lacks these features still gets built.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not every parser supports these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc;
            try {
                doc = builder.parse(source);
            } finally {
                // The stream is closed whether or not parsing succeeds; a parse error then reaches
                // the SAXParseException catch.
                stream.close();
            }
            Element scheduleEl = doc.getDocumentElement();
            NodeList nl = scheduleEl.getChildNodes();
            int i = 0;

            // Walks only the top-level children; text nodes are skipped, and unknown tag names
            // fall to the default case and are ignored.
            while (i < nl.getLength()) {
                Node el0 = nl.item(i);
                if (!(el0 instanceof Element)) {

                    i++;

                } else {
                    Element el1 = (Element) el0;
                    String layoutNode = el1.getTagName();
                    switch (layoutNode) {
                        case "layout":
                        case "default": {
                            // The tag name, layout or default, is passed as the item type.
                            ScheduleItem cc = this.parseScheduleItem(el1, layoutNode);
                            this.scheduleItems.add(cc);
                            break;
                        }
                        case "dependants": {
                            ArrayList globalDependants0 = this.globalDependants;
                            try {
                                // Cleared here rather than at the top, so only a schedule with a
                                // dependants element replaces the earlier list; a failure inside
                                // is reported without stopping the load.
                                globalDependants0.clear();
                                NodeList gn = el1.getChildNodes();
                                for (int j = 0; j < gn.getLength(); ++j) {
                                    Node ccn = gn.item(j);
                                    if (ccn instanceof Element) {
                                        globalDependants0.add(ccn.getTextContent());
                                    }
                                }
                            } catch (Exception ex) {
                                XmdsReporter.report(new ErrorReport(context.getApplicationContext(), 1, "ScheduleManager - loadFromFile",
                                        "Unable to parse global dependants. Ex = " + ex.getMessage()), true);
                            }
                            break;
                        }
                        case "command": {
                            ScheduledCommand cc1 = new ScheduledCommand();
                            cc1.sent = false;
                            ArrayList criteria = new ArrayList();
                            cc1.commandCode = el1.getAttribute("code");
                            // A bad date throws here and reaches the generic catch, which stops
                            // the whole load and keeps only what was added before.
                            cc1.runAt = this.dateFormatter.parseLocalDateTime(el1.getAttribute("date"));
                            NodeList commandChildren = el1.getChildNodes();

                            for (int j = 0; j < commandChildren.getLength(); ++j) {
                                Node childNode = commandChildren.item(j);
                                if (childNode instanceof Element && childNode.getNodeName().equals("criteria")) {
                                    criteria.add(Criteria.parse((Element) childNode));
                                }
                            }

                            // Criteria are checked once, at load time; an inactive command is
                            // dropped, not stored for later.
                            if (!CriteriaManager.getInstance().allActive(criteria)) {
                                Log2.setTag("XFA:ScheduleManager").debug("loadFromFile: command not active due to criteria");
                            } else {
                                this.commands.add(cc1);
                            }
                            break;
                        }
                        case "overlays": {
                            NodeList ol = el1.getChildNodes();

                            for (int j = 0; j < ol.getLength(); ++j) {
                                Node ccn = ol.item(j);
                                if (ccn instanceof Element) {
                                    // Every element child is parsed with type overlays, which sets
                                    // hasSuffix on it.
                                    ScheduleItem cc = this.parseScheduleItem((Element) ccn, layoutNode);
                                    this.scheduleItems.add(cc);
                                }
                            }
                            break;
                        }
                        case "actions":
                            this.parseActions(el1.getChildNodes());
                            break;
                        case "dataConnectors":
                            this.parseDataConnectors(el1.getChildNodes());
                            break;
                        default:
                            break;
                    }

                    i++;
                }
            }

        } catch (FileNotFoundException ex) {
            // No schedule file yet
            appContext = context.getApplicationContext();
            // The catch order matters: FileNotFoundException and SAXParseException must come
            // before Exception or they would be caught by it.
            XmdsReporter.report(new ErrorReport(appContext, 2, "XFA:ScheduleManager", "The Schedule has not been downloaded yet."), true);
        } catch (SAXParseException ex) {
            // Invalid XML
            appContext = context.getApplicationContext();
            XmdsReporter.report(new ErrorReport(appContext, 1, "XFA:ScheduleManager", "The Schedule has been downloaded, but it is invalid. E = "
                    + ex.getMessage()), true);
            throw new InvalidScheduleException();
        } catch (Exception ex) {
            appContext = context.getApplicationContext();
            String localAppContext = ex.getMessage();
            // Any other failure, such as a bad number or date in an item, is only reported; items
            // parsed earlier stay in the lists.
            XmdsReporter.report(new ErrorReport(appContext, "XFA:ScheduleManager", localAppContext), true);
        }
    }

    /**
     * Appends a pending item for each entry whose pending field is false, with a window of one day
     * either side of the entry's date. Pending items pass the time check in resolveActiveItems
     * unless they are overlays, and filterOverlays prefers pending overlays; nothing here removes
     * duplicates.
     */
    public final void addLayouts(ArrayList additionalLayouts) {
        Iterator layouts = additionalLayouts.iterator();

        while (layouts.hasNext()) {
            LayoutEntry layout = (LayoutEntry) layouts.next();
            if (!layout.pending) {
                ScheduleItem s = new ScheduleItem();
                s.type = "layout";
                s.layoutId = layout.layoutId;
                s.fileName = Utils.appendIntAndString(new StringBuilder(), s.layoutId, ".xlf");
                LocalDateTime day = layout.date;
                s.startTime = day.minusDays(1);
                s.endTime = day.plusDays(1);
                s.priorityLevel = 0;
                s.isPending = true;
                s.sequence = -1;
                // The entry's key is kept in durationText.
                s.durationText = layout.key;
                s.hasSuffix = layout.hasSuffix;
                this.scheduleItems.add(s);
            }
        }

    }

    /**
     * Fills actions with actions whose criteria are all active, whose window strictly contains the
     * current moment and whose geofence, if any, contains the last accepted location. Any parse
     * error skips only that element. Only the highest priority is kept: priorities 1, 3, 3 leave
     * the two priority-3 actions.
     */
    public final void parseActions(NodeList cna) {

        DateTimeFormatter dateFormatter = this.dateFormatter;
        LocalDateTime now = new LocalDateTime();
        // Starting at 0 means actions with a negative priority are never kept.
        int priority0 = 0;

        for (int i = 0; i < cna.getLength(); ++i) {
            Node el0 = cna.item(i);

            if (el0 instanceof Element) {
                Element el1 = (Element) el0;
                LocalDateTime startDateTime;
                LocalDateTime endDateTime;
                int priority;

                try {
                    ArrayList criteria = new ArrayList();
                    NodeList childNodes = el1.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); ++j) {
                        Node ccn = childNodes.item(j);
                        if (ccn instanceof Element && ccn.getNodeName().equals("criteria")) {
                            criteria.add(Criteria.parse((Element) ccn));
                        }
                    }

                    if (!CriteriaManager.getInstance().allActive(criteria)) {
                        Log2.setTag("XFA:ScheduleManager").debug("parseAndSetActions: action not active due to criteria");
                        continue;
                    }

                    startDateTime = dateFormatter.parseLocalDateTime(el1.getAttribute("fromdt"));
                    endDateTime = dateFormatter.parseLocalDateTime(el1.getAttribute("todt"));
                    priority = Integer.parseInt(el1.getAttribute("priority"));

                    // Both bounds are exclusive, so an action starting exactly at this moment is
                    // skipped.
                    if (now.isAfter(startDateTime) && now.isBefore(endDateTime)) {
                        // Geofencing applies only when both attributes exist and isGeoAware is 1;
                        // then a missing fix or an empty geoLocation skips the element.
                        if (el1.hasAttribute("isGeoAware") && el1.hasAttribute("geoLocation")) {
                            boolean isGeoAware = Integer.parseInt(el1.getAttribute("isGeoAware")) == 1;
                            String geoLocation = el1.getAttribute("geoLocation");
                            if (isGeoAware) {
                                if (!GeoManager.hasFix || Strings.isNullOrEmpty(geoLocation)) {
                                    continue;
                                }

                                Point point = new Point(GeoManager.lastAcceptedLocation.getLatitude(), GeoManager.lastAcceptedLocation.getLongitude(),
                                        GeoManager.lastAcceptedLocation.getAltitude());


                                if (!AbstractConverter.pointInGeoJson(point, geoLocation)) {

                                    continue;
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                } catch (Exception ex) {
                    Log2.setTag("XFA:ScheduleManager").debug("parseAndSetActions: failed to create action from node, e = %s", ex.getMessage());
                    continue;
                }

                ArrayList actions = this.actions;
                // The list is cleared before the action is created; if creation then fails, the
                // list stays empty and priority0 keeps the higher value.
                if (priority > priority0) {
                    priority0 = priority;
                    actions.clear();
                }

                if (priority == priority0) {
                    try {
                        Action action = Action.createFromScheduleElement(el1);
                        actions.add(action);
                    } catch (Exception ex) {

                        Log2.setTag("XFA:ScheduleManager").debug("parseAndSetActions: failed to create action from node, e = %s", ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Works like parseActions, but first requires the element's js file to be valid in
     * FileStorage, and fills dataConnectors instead of actions. An element is skipped when its
     * criteria are inactive, its window does not strictly contain the current moment, its geofence
     * misses, or it fails to parse.
     */
    public final void parseDataConnectors(NodeList cna0) {
        ArrayList dataConnectors0 = this.dataConnectors;
        DateTimeFormatter dateFormatter0 = this.dateFormatter;
        Context context0 = this.context;
        int thisPriority = 0;
        LocalDateTime now = new LocalDateTime();


        for (int i = 0; i < cna0.getLength(); ++i) {
            Node el0 = cna0.item(i);
            if (el0 instanceof Element) {
                Element element = (Element) el0;

                DataConnector dataConnector;
                int priority;
                try {
                    ArrayList criteria = new ArrayList();
                    NodeList childNodes = element.getChildNodes();

                    for (int j = 0; j < childNodes.getLength(); ++j) {
                        Node ccn = childNodes.item(j);
                        if (ccn instanceof Element && ccn.getNodeName().equals("criteria")) {
                            criteria.add(Criteria.parse((Element) ccn));
                        }
                    }

                    if (!CriteriaManager.getInstance().allActive(criteria)) {
                        Log2.setTag("XFA:ScheduleManager").debug("parseAndSetDataConnectors: action not active due to criteria");
                        continue;
                    }

                    String jsFile = element.getAttribute("js");

                    FileStorage fileStorage = FileStorage.getInstance(context0.getApplicationContext());
                    Context appContext = context0.getApplicationContext();

                    // The file check comes before the dates are parsed, so an element with an
                    // invalid file is skipped even when its dates are malformed.
                    if (!fileStorage.isValid(appContext, jsFile)) {
                        Log2.setTag("XFA:ScheduleManager").debug("parseAndSetDataConnectors: %s is not valid", jsFile);
                        continue;
                    }

                    LocalDateTime start = dateFormatter0.parseLocalDateTime(element.getAttribute("fromdt"));
                    LocalDateTime end = dateFormatter0.parseLocalDateTime(element.getAttribute("todt"));
                    priority = Integer.parseInt(element.getAttribute("priority"));

                    if (now.isAfter(start) && now.isBefore(end)) {
                        if (element.hasAttribute("isGeoAware") && element.hasAttribute("geoLocation")) {
                            boolean isGeoAware = Integer.parseInt(element.getAttribute("isGeoAware")) == 1;
                            String geoLocation = element.getAttribute("geoLocation");
                            if (isGeoAware) {
                                if (!GeoManager.hasFix || Strings.isNullOrEmpty(geoLocation)) {
                                    continue;
                                }

                                Point point = new Point(GeoManager.lastAcceptedLocation.getLatitude(), GeoManager.lastAcceptedLocation.getLongitude(),
                                        GeoManager.lastAcceptedLocation.getAltitude());
                                if (!AbstractConverter.pointInGeoJson(point, geoLocation)) {

                                    continue;
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                } catch (Exception ex) {
                    Log2.setTag("XFA:ScheduleManager").debug("parseAndSetDataConnectors: failed to create dataConnector from node, e = %s",
                            ex.getMessage());
                    continue;
                }

                // As in parseActions, a higher priority clears the list before creation is
                // attempted, and priorities below 0 are never kept.
                if (priority > thisPriority) {
                    dataConnectors0.clear();
                    thisPriority = priority;
                }

                if (priority == thisPriority) {
                    try {
                        dataConnector = DataConnector.createFromScheduleElement(element);
                        dataConnectors0.add(dataConnector);
                    } catch (Exception ex) {
                        Log2.setTag("XFA:ScheduleManager").debug("parseAndSetDataConnectors: failed to create dataConnector from node, e = %s",
                                ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Returns the items that may play now, marking each returned one with isDefault. Also raises a
     * WeatherRequest when weather criteria newly appear. Each check either drops the item through
     * break itemChecks or continue scheduleLoop, with the same effect of not adding it, or lets it
     * through to the next check.
     */
    public final ArrayList resolveActiveItems() {
        ArrayList result = new ArrayList();
        LocalDateTime now = new LocalDateTime();
        boolean hasWeatherCriteria = false;
        Iterator items = this.scheduleItems.iterator();

        scheduleLoop:
        while (items.hasNext()) {
            itemChecks:
            {
                ScheduleItem s = (ScheduleItem) items.next();
                // isDefault is reset for every item, so after this call it marks exactly the
                // returned items.
                s.isDefault = false;
                // An item qualifies if it repeats, if it is pending and not an overlay, or if the
                // current moment lies strictly inside its window.
                if (s.isRepeating || (s.isPending && !s.hasSuffix) || (now.isAfter(s.startTime) && now.isBefore(s.endTime))) {

                    // The weather scan runs before the criteria check, so an item whose criteria
                    // fail still counts toward the weather request.
                    Iterator cIter = s.regions.iterator();
                    while (cIter.hasNext()) {
                        Criteria cCriteria = (Criteria) cIter.next();
                        if (cCriteria.type.equalsIgnoreCase("weather")) {
                            hasWeatherCriteria = true;
                            break;
                        }
                    }

                    if (!CriteriaManager.getInstance().allActive(s.regions)) {
                        Log2.setTag("XFA:ScheduleManager").debug("resolveActiveAndValid: schedule not active due to criteria");
                        break itemChecks;
                    } else {
                        // Only items with childCount above 0 are limited; for example, with
                        // childCount 4 the item is dropped once the count stored for its sequence
                        // is 4 or more.
                        if (s.childCount > 0) {
                            int playCount = this.playCountStore.getCached(s.sequence);

                            if (playCount >= s.childCount) {
                                Log2.setTag("XFA:ScheduleManager").verbose("resolveActiveAndValid: hourly play count met");
                                continue scheduleLoop;
                            }
                        }

                        try {
                            // isWithinGeofence may throw JSONException for bad GeoJSON, which
                            // drops the item.
                            if (!s.isWithinGeofence()) {

                                break itemChecks;
                            }
                        } catch (JSONException ex) {

                            Log2.setTag("XFA:ScheduleManager").debug("resolveActiveAndValid: Invalid GeoJSON. e = %s", ex.getMessage());
                            break itemChecks;
                        }

                        // isActive is set here, before the file checks, and this method never sets
                        // it back to false; latestEndTime reads it.
                        s.isActive = true;
                        // When expireModifiedLayouts is off, the layout now playing skips both the
                        // layout file and the media checks.
                        if (!PlayerSettings.expireModifiedLayouts && s.layoutId == this.currentLayoutId) {
                            Log2.setTag("XFA:ScheduleManager").debug("isValid: scheduleId %s, skipping validity check on current layout: %s", s.sequence,
                                    this.currentLayoutId);
                        } else {
                            if (!(FileStorage.getInstance(this.context.getApplicationContext())).isValid(this.context.getApplicationContext(), s.fileName)) {
                                Log2.setTag("XFA:ScheduleManager").debug("isValid: scheduleId %s, %s is not valid", s.sequence, s.fileName);
                                break itemChecks;
                            }

                            // Every entry in mediaList must be valid; the first invalid one drops
                            // the item, while globalDependants are not checked here.
                            ArrayList mediaList = s.mediaList;

                            if (mediaList != null) {
                                Iterator media0 = mediaList.iterator();
                                do {

                                    if (!media0.hasNext()) {
                                        break;
                                    }
                                    String media = (String) media0.next();

                                    if (!(FileStorage.getInstance(this.context.getApplicationContext()))
                                            .isValid(this.context.getApplicationContext(), media)) {
                                        Log2.setTag("XFA:ScheduleManager")
                                                .debug("isValid: scheduleId %s, dependent %s is not valid", s.sequence, media);
                                        continue scheduleLoop;
                                    }
                                }
                                while (true);
                            }
                        }

                        s.isDefault = true;
                        result.add(s);
                    }
                }
            }
        }
        CriteriaManager criteriaManager = CriteriaManager.getInstance();

        Log2.setTag("CriteriaManager").verbose("setWeatherCriteriaRequests: to %s", hasWeatherCriteria);
        // A weather request is raised only when weather criteria appear while none was asked
        // for. weatherRequested then mirrors the flag, so no new request is raised until a call
        // finds no weather criteria.
        if (!criteriaManager.weatherRequested && hasWeatherCriteria) {
            Log2.setTag("CriteriaManager").debug("setWeatherCriteriaRequests: weather criteria activated, triggering XMDS");
            EventBus.getDefault().post(new WeatherRequest());
        }

        criteriaManager.weatherRequested = hasWeatherCriteria;
        return result;
    }

    /**
     * Returns a synthetic ad item covering today from midnight to midnight, or null when
     * shareOfVoice is 0 or less. Before that, it drops ads whose last fill is over a day old and
     * calls configure(true) when there are no ads or no share of voice and the last fill is over
     * three minutes old.
     */
    public final ScheduleItem resolveAdspaceSpot() {
        AdspaceExchangeManager adspaceManager0 = this.adspaceManager;

        if (adspaceManager0.lastFillDate.isBefore((new LocalDateTime()).minusDays(1))) {
            if (!adspaceManager0.ads.isEmpty()) {
                Log2.setTag("AdspaceExchangeManager").error("configure: clearing ads as last fill date is too old");
                adspaceManager0.ads.clear();
            }
        }

        if (adspaceManager0.ads.isEmpty() || adspaceManager0.shareOfVoice <= 0) {
            if ((adspaceManager0.lastFillDate.isBefore((new LocalDateTime()).minusMinutes(3)))) {
                adspaceManager0.configure(true);
            }

        } else Log2.setTag("AdspaceExchangeManager").verbose("configure: we do not need to configure this time around");

        if (adspaceManager0.shareOfVoice > 0) {
            Log2.setTag("AdspaceExchangeManager").verbose("resolveSpot: shareOfVoice: %s", adspaceManager0.shareOfVoice);
            AdspaceExchangeManager adspaceManager1 = this.adspaceManager;
            int shareOfVoice = adspaceManager1.shareOfVoice;

            ScheduleItem item0;
            if (shareOfVoice <= 0) {
                item0 = null;
            } else {
                int duration = adspaceManager1.duration;
                ScheduleItem item = new ScheduleItem();
                item.isScheduled = true;
                item.type = "layout";
                // Layout id and sequence -1 and the fixed file name set this item apart from
                // parsed layouts; priority carries the share of voice, which
                // resolveNormalAndInterrupts reduces by the interrupts' share.
                item.layoutId = -1;
                item.sequence = -1;
                item.fileName = "axe";
                item.isPending = false;
                item.hasSuffix = false;
                item.priorityLevel = 0;
                item.isRepeating = false;
                item.isActive = true;
                item.duration = duration;
                item.priority = shareOfVoice;
                item.startTime = new LocalDateTime().withTime(0, 0, 0, 0);
                item.endTime = new LocalDateTime().withTime(0, 0, 0, 0).plusDays(1);
                item.hasGeofence = false;
                item.geofenceName = null;
                item.isDefault = true;
                item0 = item;
            }

            if (item0 != null) {

                Log2.setTag("XFA:ScheduleManager").verbose("Resolved adspace exchange schedule item - sov: %s, duration: %s",
                        item0.priority, item0.duration);
                return item0;
            } else {

                return null;
            }

        } else {
            return null;
        }

    }

    /**
     * Builds one hour of playback from the active items. Interrupts, the isPriority() items, each
     * repeat until the durations added to their order reach their share of voice. Normal items
     * fill the remaining seconds, and the two lists are then interleaved. Overlays, repeating and
     * pending items enter neither list, so with no interrupts the normal list is returned as is,
     * possibly empty.
     */
    public final ArrayList resolveNormalAndInterrupts(ArrayList activeItems, ScheduleItem adspaceItem) {
        ArrayList finalSchedule = new ArrayList();
        ArrayList interrupts = new ArrayList();
        int thisPriority = 0;

        Iterator normal;

        for (normal = activeItems.iterator(); normal.hasNext(); ) {
            ScheduleItem s = (ScheduleItem) normal.next();
            if (s.hasSuffix) {

            } else {
                if (s.isRepeating) {

                } else {
                    if (s.isPending) {

                    } else {
                        if (!s.isPriority()) {

                            continue;
                        }


                        // Like the filters above, only the highest priorityLevel survives,
                        // numbered by suffixValue; levels below 0 are never kept.
                        if (s.priorityLevel > thisPriority) {
                            interrupts.clear();
                            thisPriority = s.priorityLevel;
                        }

                        if (s.priorityLevel == thisPriority) {
                            s.suffixValue = interrupts.size() + 1;
                            interrupts.add(s);
                        }

                    }
                }
            }
        }

        thisPriority = 0;


        // Sync items, flagged isExpired, join the normal list only on the sync lead; otherwise
        // they are left out.
        boolean includeSyncEvents = PlayerSettings.isSyncLead();
        ArrayList normal0 = new ArrayList();
        normal = activeItems.iterator();

        while (normal.hasNext()) {

            ScheduleItem s = (ScheduleItem) normal.next();
            if (s.hasSuffix) {

            } else {
                if (s.isRepeating) {

                } else {
                    if (s.isPriority()) {

                    } else {
                        if (s.isPending) {

                            continue;
                        }

                        if (s.isExpired && !includeSyncEvents) {

                            continue;
                        }

                        if (s.priorityLevel > thisPriority) {
                            normal0.clear();
                            thisPriority = s.priorityLevel;
                        }

                        if (s.priorityLevel == thisPriority) {
                            s.suffixValue = normal0.size() + 1;
                            normal0.add(s);
                        }

                    }
                }
            }

        }

        // The ad item's share is reduced by the summed share of all interrupts and it is added
        // only if something remains. Example: 600 minus 200 and 100 leaves 300, so the ad item is
        // added as an interrupt; 600 minus 700 would drop it.
        int sAdSpace0 = 0;
        if (adspaceItem != null) {
            int totalInterruptSov = 0;
            Iterator interruptIterator = interrupts.iterator();

            while (interruptIterator.hasNext()) {
                ScheduleItem s = (ScheduleItem) interruptIterator.next();
                totalInterruptSov += s.priority;
            }

            Log2.setTag("XFA:ScheduleManager").verbose("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", totalInterruptSov);
            adspaceItem.priority -= totalInterruptSov;

            if (adspaceItem.priority > sAdSpace0) {
                interrupts.add(adspaceItem);
            }

        }

        ArrayList sequence;
        ScheduleItem cache;

        // Interrupts without any normal item fall back to one repeating item or the splash item,
        // so the filling steps below always have a normal item to use.
        cache = null;
        Iterator itemIterator;
        if (interrupts.size() > 0) {
            if (normal0.size() <= 0) {
                // Fall back to the default layout, or the splash screen when there is none
                itemIterator = activeItems.iterator();

                while (itemIterator.hasNext()) {
                    ScheduleItem candidate = (ScheduleItem) itemIterator.next();
                    if (candidate.isRepeating) {
                        cache = candidate;
                        break;
                    }
                }

                if (cache == null) {
                    cache = ScheduleItem.forSplash();
                }

                sequence = new ArrayList();
                sequence.add(cache);
                normal0 = sequence;
            }
        } else return normal0;

        int totalDuration = 0;
        int idx = 0;

        ArrayList cachedItems = new ArrayList();
        // Cycles over the interrupts, adding a play to cachedItems and its duration to order while
        // order is below priority. The scan restarts at index 0 after each full pass while any
        // interrupt is still short. Example: A with share 90 and length 30, and B with share 60
        // and length 60, give A, B, A, A.
        for (boolean buildingInterrupts = true; buildingInterrupts; ) {
            ScheduleItem s = null;

            if (idx < interrupts.size()) {
                s = (ScheduleItem) interrupts.get(idx) != null ? (ScheduleItem) interrupts.get(idx) : s;

                // order accumulates on the item itself and is not reset in this method, so plays
                // counted in an earlier call reduce those allowed now.
                if (s.order < s.priority) {
                    int interruptItem = s.getDuration(this.context.getApplicationContext());
                    s.order += interruptItem;
                    totalDuration += interruptItem;
                    cachedItems.add(s);
                }

                if (idx + 1 >= interrupts.size()) {

                    buildingInterrupts = false;
                    itemIterator = interrupts.iterator();

                    while (itemIterator.hasNext()) {
                        ScheduleItem rorder = (ScheduleItem) itemIterator.next();
                        if (rorder.order < rorder.priority) {
                            buildingInterrupts = true;
                            idx = -1;
                        }
                    }
                }
            }

            ++idx;

        }


        // When interrupts alone fill the hour, the list of distinct interrupts is returned rather
        // than the expanded plays.
        if (totalDuration >= 3600) {
            return interrupts;
        } else {
            // Normal items are cycled until their durations use up the remaining seconds, and the
            // last one may overshoot. Example: 3420 s left with lengths 60 and 120 gives 19 pairs,
            // 38 plays.
            int remainingTime = 3600 - totalDuration;

            ArrayList cachedNormalItems = new ArrayList();
            int rorder1 = 0;
            for (; remainingTime > 0; ++rorder1) {
                ScheduleItem countPattern;
                if (rorder1 < normal0.size()) {
                    countPattern = (ScheduleItem) normal0.get(rorder1);
                } else {
                    rorder1 = 0;
                    countPattern = (ScheduleItem) normal0.get(rorder1);
                }

                int duration = countPattern.getDuration(this.context.getApplicationContext());
                remainingTime -= duration;

                cachedNormalItems.add(countPattern);
            }

            int interruptCount = cachedItems.size();
            int normalCount = cachedNormalItems.size();
            // Spreads the shorter list evenly across the longer one. Example: 38 normal plays and
            // 4 interrupts give a normal at every index and an interrupt at indexes 0, 9, 18 and
            // 27. With 3 normals and 10 interrupts, normals land at 0, 4 and 8.
            int patternCount = Math.max(interruptCount, normalCount);
            double patternCountDouble = patternCount * 1.0;

            int normalTimesToMatch = (int) Math.ceil(patternCountDouble / normalCount);
            // If cachedItems is empty, the double division gives infinity, which the int cast
            // turns into Integer.MAX_VALUE, so only index 0 matches and the size check adds
            // nothing.
            int interruptTimesToMatch = (int) Math.floor(patternCountDouble / interruptCount);
            int scheduledDuration = 0;
            int patternIdx = 0;
            int normalIdx = 0;
            int interruptIdx = 0;

            while (patternIdx < patternCount) {
                ScheduleItem item;
                int dur;

                if (patternIdx % normalTimesToMatch == 0) {
                    if (normalIdx >= cachedNormalItems.size()) {
                        normalIdx = 0;
                    }

                    item = (ScheduleItem) cachedNormalItems.get(normalIdx);
                    finalSchedule.add(item);
                    dur = item.duration;
                    // This count uses the duration field, with 60 seconds for 0 or less, not
                    // getDuration, so it can differ from the totals computed above.
                    scheduledDuration += dur > 0 ? dur : 60;

                    ++normalIdx;
                }

                if (patternIdx % interruptTimesToMatch == 0 && interruptIdx < cachedItems.size()) {
                    item = (ScheduleItem) cachedItems.get(interruptIdx);
                    finalSchedule.add(item);
                    dur = item.duration;
                    scheduledDuration += dur > 0 ? dur : 60;

                    ++interruptIdx;
                }

                ++patternIdx;
            }

            // Tops the playlist up with further normal plays until the counted seconds reach one
            // hour.
            while (scheduledDuration < 3600) {
                if (normalIdx >= cachedNormalItems.size()) {
                    normalIdx = 0;
                }

                ScheduleItem item = (ScheduleItem) cachedNormalItems.get(normalIdx);
                finalSchedule.add(item);

                int dur = item.duration;
                scheduledDuration += dur > 0 ? dur : 60;

                ++normalIdx;
            }

            return finalSchedule;
        }

    }

    /**
     * Puts cycle-playback items with the same tag under the first of them. Returns the remaining
     * items in their original order; each group head's children list starts with a new blank
     * ScheduleItem followed by the later members of its tag. Example: A(tag g), B, C(tag g), D(tag
     * g) give [A, B], with A.children set to marker, C, D.
     */
    public static ArrayList groupCyclePlayback(ArrayList activeSchedule) {
        Hashtable cTable = new Hashtable();
        cTable.put("flat", new ArrayList());

        ArrayList group;
        for (Iterator pList = activeSchedule.iterator(); pList.hasNext(); ) {
            ScheduleItem s = (ScheduleItem) pList.next();
            // children is cleared for every item first, so repeated calls rebuild groups instead
            // of adding to old ones.
            s.children.clear();
            if (s.isInterrupt) {
                // The first item seen with a tag becomes the group head in the flat list and opens
                // an empty list for later members of that tag.
                if ((!cTable.containsKey(s.tag))) {
                    ArrayList flat = (ArrayList) cTable.get("flat");
                    flat.add(s);
                    cTable.put(s.tag, new ArrayList());
                } else {
                    group = (ArrayList) cTable.get(s.tag);
                    group.add(s);
                }
            } else {
                group = (ArrayList) cTable.get("flat");
                group.add(s);
            }

        }

        Iterator flatIterator = ((ArrayList) cTable.get("flat")).iterator();

        while (flatIterator.hasNext()) {
            ScheduleItem item = (ScheduleItem) flatIterator.next();
            // Only heads carry isInterrupt in the flat list, since later members went to their
            // tag's list, so each group is attached exactly once.
            if (item.isInterrupt) {
                ScheduleItem marker = new ScheduleItem();
                item.children.add(marker);
                group = item.children;
                ArrayList members = (ArrayList) cTable.get(item.tag);
                group.addAll(members);
            }
        }

        return (ArrayList) cTable.get("flat");
    }

}
