/*
 * Loads one scheduled layout and drives its playback. constructFromFile either parses the layout
 * XML into scaled, positioned regions, a background, an optional drawer and a sorted action list,
 * or, for a scheduled item with no file, builds one full-size region holding a native ad. canRun
 * requires loaded to be set. start posts layout_start, paints the host background and starts every
 * region; stop posts layout_end, records the play duration and stops each region. Regions call
 * notifyRegionExpired to decide when the layout is over, and the lock guards the stopping and
 * destroyed flags that stop, destroy and that check share.
 */
package app.core;

import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import actions.ActionParser;
import app.media.ImageMedia;
import app.media.JsCallback;
import app.media.MediaWidget;
import app.media.ShellMedia;
import app.media.TextWidget;
import app.media.WebViewWidget;
import app.media.WidgetOptions;
import app.webview.Action;
import exceptions.LayoutException;
import app.events.LayoutEvent;
import app.events.RegionExpiredEvent;
import report.ErrorReport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.adspace.Creative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.LicenceCheck;
import uk.org.galrivio.xmds.LocationReport;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;
import de.greenrobot.event.EventBus;

public final class Layout {
	/**
	 * Held by setStopping, isStopping, isDestroyed, isAnyRegionRunning and all of
	 * notifyRegionExpired; Java monitors are reentrant, so notifyRegionExpired can call
	 * isAnyRegionRunning and isStopping while holding it.
	 */
	public final Object lock = new Object();
	public Player player;
	public Region size;
	public final SceneLayout layoutHost;
	/**
	 * nextInt(10000) yields 0..9999, so ids fall in 20..10019; describe() and the stat keys use it
	 * to tell apart instances of the same layoutId, but two instances can still collide.
	 */
	public final int instanceId = new Random().nextInt(10000)+20;
	public final int layoutId;
	public String fileName;
	/**
	 * Set by start and cleared by stop, so a non-null value means layout_end has not yet been
	 * posted for the current play.
	 */
	public LocalDateTime startTime;
	/**
	 * The drawer is never added to regions, so start, stop, resize and the expiry checks skip it;
	 * showWidget and executeShellCommand only look up widgets in it by id.
	 */
	public LayoutRegion drawer;
	public final ScheduleItem layoutNode;

	public boolean loaded = false;
	public boolean stopping = false;
	public boolean destroyed = false;
	/**
	 * Limits RegionExpiredEvent to one post per play; start resets it.
	 */
	public boolean expiredEventRaised = false;
	public int width = 0;
	public int height = 0;
	/**
	 * Written by computeScale as the centring margin plus the target size's origin, then added to
	 * every region position.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int zIndex = 0;
	public double scale = 1.0;
	public String backgroundColor;
	public String backgroundImage;
	public long fileModified = 0L;
	// the same values under the names some widgets read
	public final int id;
	public long modifiedDate = 0L;
	/**
	 * Copy-on-write lists let the many loops here iterate a snapshot without
	 * ConcurrentModificationException while regions are added elsewhere.
	 */
	public CopyOnWriteArrayList<LayoutRegion> regions = new CopyOnWriteArrayList<>();
	public boolean enableStat = true;
	/**
	 * Filled from the layout root, the drawer and each region, then sorted once parsing ends.
	 */
	public final CopyOnWriteArrayList<app.webview.Action> actions = new CopyOnWriteArrayList<>();

	/**
	 * Only ids, the file name and the schedule item are copied here; nothing is parsed or sized
	 * until constructFromFile.
	 */
	public Layout(final Player player, final Region size, ScheduleItem node, final SceneLayout scene) {
		this.player = player;
		this.size = size;
		this.layoutId = node.layoutId;
		this.id = node.layoutId;
		this.fileName = node.fileName;
		this.layoutNode = node;
		this.layoutHost = scene;
	}

	public final void stop(boolean displayStopping) {
		Log2.setTag("XFA:Layout").debug("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", describe(), displayStopping, isStopping());
		if(isStopping()) {
			Log2.setTag("XFA:Layout").debug("stop: Already stopping for %s", describe());
			return;
		} else if(isDestroyed()) {
			Log2.setTag("XFA:Layout").debug("stop: Already stopped and destroyed for %s", describe());
			return;
		} else {
			setStopping(true);
		}
		// If start never ran, duration stays 0 and that 0 is still put into durations under
		// layoutId.
		int duration = 0;
		if(startTime != null) {
			duration = Seconds.secondsBetween(startTime, new LocalDateTime()).getSeconds();
			/* records the stats if there's a duration (player started) */
			startTime = null;
			LayoutEvent log = new LayoutEvent("layout_end", enableStat);
			log.key = "L" + describe();
			log.regionId = layoutNode.sequence;
			log.maxPlays = layoutNode.childCount;
			log.layoutId = layoutId;
			EventBus.getDefault().post(log);
		}
		FileStorage.getInstance(player.getApplicationContext()).durations.put(layoutId, duration);
		if(regions != null) {
			for (LayoutRegion region : regions) {
				try {
					// Each region is stopped on its own; when one throws, forceStop is used for it
					// and the loop goes on to the rest.
					region.stop(displayStopping);
				} catch (Exception e) {
					Log2.setTag("XFA:Layout").debug("stop: Exception stopping region: %s", e.getMessage());
					region.forceStop();
				}
			}
		} else {
			Log2.setTag("XFA:Layout").verbose("stop: %s. Regions null, this is odd.", describe());
		}
	}

	/**
	 * Only running regions are raised: the current widget's view first and then the overlay, so
	 * the overlay ends up on top; any exception is logged and the next region is still handled.
	 */
	public final void bringRegionsToFront() {
		if(regions != null) {
			for (LayoutRegion region : regions) {
				if(region.running) {
					Log2.setTag("XFA:Region").verbose("bringToFront: %s", region.getName());
					try {
						if (region.currentWidget().hasView()) {
							region.currentWidget().getView().bringToFront();
						}
						if(region.overlay != null && region.overlay.hasView()) {
							region.overlay.getView().bringToFront();
						}
					} catch (Exception e) {
						Log2.setTag("XFA:Region").debug("bringToFront: %s, e: %s", region.getName(), e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Asks every widget in every region to report its errors; drawer widgets are not included
	 * because the drawer is not in regions.
	 */
	public final void prepareWidgets() {
		if(regions != null) {
			for (LayoutRegion region : regions) {
				if (region.media != null) {
					for (MediaWidget widget : region.media) {
						widget.reportErrors();
					}
				}
			}
		}
	}

	/**
	 * Every region is checked rather than stopping at the first failure, so each empty region is
	 * reported and each widget without content is logged; the added background and notice regions
	 * are checked too.
	 */
	public final Boolean canRun() {
		// Ensure the Layout is loaded, if not, it cannot be started
		if (!this.loaded)
			return false;

		boolean result = true;
		for (LayoutRegion region : this.regions) {
			boolean regionResult = true;

			if (region.media.isEmpty()) {
				regionResult = false;
				XmdsReporter.report(new ErrorReport(region.player.getApplicationContext(), 2, "XFA:Region", "Layout " + region.layout.layoutId + " cannot run as it has a region without any media assigned"), true);
			} else {
				for (final MediaWidget mediaWidget : region.media) {
					if (!mediaWidget.hasContent()) {
						regionResult = false;
						Log2.setTag("XFA:Region").debug("canRun: %s, %s in region %s failed its \"Can Run\" test. It is a %s", region.getName(), mediaWidget.mediaId, region.regionId, mediaWidget.type);
					}
				}
			}

			if (!regionResult) {
				result = false;
			}
		}

		return result;
	}

	public final void changeRegionToSequence(int index, long tick, long videoPauseTick, String syncKey) {
		// Both ticks are moved by PlayerApplication.syncOffset before use. The logged delay is the shifted tick
		// minus the current uptime.
		tick += PlayerApplication.syncOffset;
		videoPauseTick += PlayerApplication.syncOffset;
		// With a tick of 5000, a syncOffset of 120 and an uptime of 5000, tick becomes 5120 and
		// the logged delay is 120.
		Log2.setTag("XFA:Layout").verbose("changeRegionToSequence: regionSyncKey: %s, sequence: %s, tick: %s, videoPauseTick: %s, delay: %s", syncKey, index, tick, videoPauseTick, tick - SystemClock.uptimeMillis());
		for (LayoutRegion region : this.regions) {
			// Regions are matched by their syncKey option, falling back to the regionId when that
			// option is unset.
			String lookupKey = region.options.getOr("syncKey", region.regionId);
			if (lookupKey.equals(syncKey)) {
				Log2.setTag("XFA:Region").verbose("setExpiryDelay: %s, delay: %s", region.getName(), true);
				for (MediaWidget mediaWidget : region.media) {
					// All widgets in the matched region are hidden before the jump, then
					// setSequence moves to index; only the first matching region is changed.
					mediaWidget.hidden = true;
				}
				region.setSequence(index, tick, videoPauseTick);
				return;
			}
		}
	}

	public final void constructFromFile() throws Exception {
		try {
			// A scheduled item has no layout file, so the else branch builds an ad-only layout
			// instead of parsing XML.
			if(!layoutNode.isScheduled) {
				Document doc;
				Element root;
				File xmlFile = FileStorage.getFile(player, fileName);
				// File.lastModified returns 0 when the file does not exist.
				fileModified = xmlFile.lastModified();
				modifiedDate = fileModified;
				FileInputStream fileInputStream = FileStorage.getInstance(player).openStream(player, fileName);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				/* layout files never need external entities */
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					/* parser does not support these features */
				}
				factory.setExpandEntityReferences(false);
				DocumentBuilder newDocumentBuilder = factory.newDocumentBuilder();
				InputSource inputSource = new InputSource(fileInputStream);
				try {
					doc = newDocumentBuilder.parse(inputSource);
				} finally {
					// The stream is closed in finally, so it is released even when parse throws.
					fileInputStream.close();
				}
				root = doc.getDocumentElement();
				/* layout wrapper */
				this.width = Integer.parseInt(root.getAttribute("width"));
				this.height = Integer.parseInt(root.getAttribute("height"));
				this.backgroundColor = root.getAttribute("bgcolor");
				this.backgroundImage = root.getAttribute("background");
				try {
					// A missing or invalid zindex becomes -1, and that value is passed to
					// addBackground.
					this.zIndex = Integer.parseInt(root.getAttribute("zindex"));
				} catch (Exception e) {
					this.zIndex = -1;
				}
				Log2.setTag("XFA:Layout").verbose("constructFromFile: %s, size: %s", describe(), size.describe());
				// Must run after width and height are read and before regions are parsed, because
				// it replaces width and height with scaled values and sets the scale and offsets
				// the regions use.
				this.computeScale();
				// Only an enableStat value of exactly "0" turns stats off.
				if (root.hasAttribute("enableStat") && root.getAttribute("enableStat").equals("0")) {
					this.enableStat = false;
				}
				/* no background color, use black instead */
				if (backgroundColor.equals("")) {
					backgroundColor = "#000000";
				}
				// For 0.xlf stats are always off, and a non-empty splashScreenReplacement replaces
				// its background image.
				if (fileName.equals("0.xlf")) {
					enableStat = false;
					if (!PlayerSettings.splashScreenReplacement.equals("")) {
						backgroundImage = PlayerSettings.splashScreenReplacement;
					}
				}
				/* background */
				if (!backgroundImage.equals("")) {
					// The background region goes into regions ahead of the parsed ones, so it is
					// started, stopped, resized and checked for expiry like any other region.
					this.addBackground(zIndex);
				}
				/* parse the layout actions */
				try {
					// Layout-level actions get zero bounds; a parse failure is only logged and
					// loading continues.
					actions.addAll(Action.createFromNodeList(ActionParser.parse(root), 0, 0, 0, 0, false));
				} catch (Exception e) {
					Log2.setTag("XFA:Layout").debug("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
				}
				/* drawer */
				try {
					// Only the first drawer element is used and it gets no geometry; a drawer
					// failure is logged and does not stop the layout from loading.
					NodeList drawerExist = doc.getElementsByTagName("drawer");
					if (drawerExist.getLength() > 0) {
						Node drawerNode = drawerExist.item(0);
						if (drawerNode instanceof Element) {
							Element node = (Element) drawerNode;
							drawer = new LayoutRegion(player, layoutHost);
							drawer.isDrawer = true;
							drawer.populate(
									this, node.getAttribute("id"), 0, 0, 0, 0, 0,
									node.getElementsByTagName("media"),
									node.getElementsByTagName("options"),
									0, 0, node.getAttribute("id"));
							actions.addAll(drawer.actions);
						}
					}
				} catch (Exception e) {
					Log2.setTag("XFA:Layout").debug("constructFromFile: unable to parse drawer, e = %s", e.getMessage());
				}
				/* parse the regions */
				NodeList regionList = doc.getElementsByTagName("region");
				if (regionList.getLength() == 0) {
					// This exception falls into the generic catch below, so a layout without
					// regions is deleted from storage and reported as "Unable to create layout".
					throw new Exception("Unable to create Layout without any Regions");
				}
				int maxZIndex = 0;
				int counter = 0;
				for ( ; counter < regionList.getLength(); counter++ ) {
					// A cap of 0 or less means no limit. With a cap of 4 and 6 regions, the loop
					// breaks when counter reaches 4, logs 5 as the count and keeps the first 4.
					if (PlayerSettings.maxRegionCount > 0) {
						if (counter >= PlayerSettings.maxRegionCount) {
							Log2.setTag("XFA:Layout").error("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", layoutId, counter+1, PlayerSettings.maxRegionCount);
							break;
						}
					}
					Node node = regionList.item(counter);
					if (node instanceof Element) {
						Element node_region = (Element) node;
						// A width of 1920 at scale 0.5 becomes floor(960.0) = 960; the unscaled
						// values are kept separately as original_width and original_height.
						int rwidth = (int) Math.floor(Double.parseDouble(node_region.getAttribute("width")) * this.scale);
						int rheight = (int) Math.floor(Double.parseDouble(node_region.getAttribute("height")) * this.scale);
						int rtop = (int) Math.floor(Double.parseDouble(node_region.getAttribute("top")) * this.scale);
						int rleft = (int) Math.floor(Double.parseDouble(node_region.getAttribute("left")) * this.scale);
						int original_width = (int) Math.floor(Double.parseDouble(node_region.getAttribute("width")));
						int original_height = (int) Math.floor(Double.parseDouble(node_region.getAttribute("height")));
						/* a region scaled down to nothing gets a minimum size */
						if (rwidth == 0) {
							rwidth = 10;
							original_width = 10;
						}
						if (rheight == 0) {
							rheight = 10;
							original_height = 10;
						}
						/* zIndex */
						int zIndex;
						try {
							// Regions without a valid zindex stack above the highest seen so far:
							// zindex 5, then two missing, gives 5, 6 and 7.
							zIndex = Integer.parseInt(node_region.getAttribute("zindex"));
						} catch (Exception e) {
							zIndex = maxZIndex + 1;
						}
						maxZIndex = Math.max(zIndex, maxZIndex);
						/* region */
						LayoutRegion region = new LayoutRegion(player, layoutHost);
						region.populate(
								this, node_region.getAttribute("id"), rwidth, rheight, rtop+this.offsetX, rleft+this.offsetY, zIndex,
								node_region.getElementsByTagName("media"),
								node_region.getElementsByTagName("options"),
								original_width, original_height,
								node_region.getAttribute("syncKey")
						);
						/* region actions */
						try {
							// Region actions get the region's absolute position and size.
							// region.actions shares this try, so when ActionParser throws, the
							// region's own actions are dropped too, but the region is still added.
							actions.addAll(Action.createFromNodeList(ActionParser.parse(node_region), rtop+this.offsetX, rleft+this.offsetY, rwidth, rheight, false));
							actions.addAll(region.actions);
						} catch (Exception e) {
							Log2.setTag("XFA:Layout").debug("constructFromFile: unable to parse actions from region, e: %s", e.getMessage());
						}
						regions.add(region);
					}
				}
				// The notice takes one more than the highest region zIndex so it sits above every
				// parsed region.
				if(fileName.equals("0.xlf") && LicenceCheck.getState(player) == 3) {
					this.addLicenseNotice(maxZIndex + 1);
				}
			} else {
				/* no layout file, fill the whole layout with an ad */
				width = size.width;
				height = size.height;
				backgroundColor = "#000000";
				enableStat = false;
				Creative creative = player.displayManager.getAdSpace().getCreative(null, this.width, this.height, false);
				LayoutRegion region = new LayoutRegion(player, layoutHost);
				region.init(this, "axe", this.width, this.height, this.offsetX, this.offsetY, 0);
				MediaWidget widget = MediaWidget.createNativeAd(player, this.layoutHost, region, creative);
				region.addWidget(widget);
				regions.add(region);
				loaded = true;
				return;
			}
			/* order the actions and regions, then index the regions */
			actions.sort(new MultiComparator(0));
			regions.sort(new MultiComparator(1));
			int tag = 0;
			for (LayoutRegion region : regions) {
				region.index = tag;
				region.prepare();
				tag++;
			}
			loaded = true;
		} catch (LayoutException e) {
			loaded = false;
			throw e;
		} catch (Exception e) {
			Log2.setTag("XFA:Layout").error("constructFromFile: Construct Layout %s, e = %s", describe(), e.getMessage());
			FileStorage.getInstance(player).remove(this.fileName);
			loaded = false;
			throw new Exception("Unable to create layout");
		}
	}

	/**
	 * With a player, teardown is posted to the UI thread through DispatchRunnable; without one,
	 * the flags are set directly.
	 */
	public final void destroy() {
		Log2.setTag("XFA:Layout").debug("destroy: %s", describe());
		if(player != null) {
			player.runOnUiThread(new DispatchRunnable(this, 3));
		} else {
			Log2.setTag("XFA:Layout").verbose("destroy: %s, player null.", describe());
			setStopping(false);
			synchronized(lock) {
				destroyed = true;
			}
		}
	}

	/**
	 * Only a drawer widget whose type is "shellcommand" is run, and its type is checked before the
	 * cast; a missing drawer or widget only logs. The command is handed to XmdsReporter only when
	 * its shell field is set.
	 */
	public final void executeShellCommand(int widgetId) {
		MediaWidget widget = this.drawer == null ? null : this.drawer.getWidget(widgetId);
		if(widget == null || !widget.type.equals("shellcommand")) {
			Log2.setTag("XFA:Layout").debug("executeWidget: not a shell command, widgetId: %s", widgetId);
			return;
		}
		ShellMedia cmd = (ShellMedia) widget;
		Log2.setTag("XFA:ShellCommand").verbose("executeCommand: %s", cmd.describe());
		if(cmd.shell != null) {
			XmdsReporter.execute(cmd.shell);
		}
	}

	/**
	 * Builds a new Region from the current offsets and the scaled size on each call, so callers
	 * cannot change the layout through it.
	 */
	public final Region getSize() {
		return new Region(offsetX, offsetY, width, height);
	}

	public final boolean isDestroyed() {
		synchronized(lock) {
			return destroyed;
		}
	}

	public final boolean isAnyRegionRunning() {
		synchronized(lock) {
			// A destroyed layout counts as not running, whatever the regions' flags still say.
			if(destroyed) return false;
			boolean result = false;
			if(regions != null) {
				for(LayoutRegion region: regions) {
					if(region.running)
						result = true;
				}
			}
			return result;
		}
	}

	public final boolean isStopping() {
		synchronized(lock) {
			return stopping;
		}
	}

	/**
	 * Only each region's current widget is compared, so a widget queued later in a region does not
	 * count.
	 */
	public final boolean hasWidget(final String mediaId) {
		for (LayoutRegion regionOptions : regions) {
			MediaWidget widget = regionOptions.currentWidget();
			if (widget.mediaId.equals(mediaId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only regions whose bounds contain the point are tested; with overlapping regions, a match in
	 * any one of them returns true.
	 */
	public final boolean hasWidgetAt(final String mediaId, float x, float y) {
		for (LayoutRegion regionOptions : regions) {
			if (regionOptions.getBounds().contains(x, y)) {
				MediaWidget widget = regionOptions.currentWidget();
				if (widget.mediaId.equals(mediaId)) {
					return true;
				}
			}
		}
		return false;
	}

	public final String describe() {
		return "instanceId: " + instanceId + ", layoutId: " + layoutId;
	}

	/**
	 * The calling region is skipped by a case-insensitive id match; every other region must be
	 * ready for the layout to count as expired.
	 */
	public final Boolean notifyRegionExpired(final String regionId) {
		synchronized (lock) {
			boolean isAllRegionsExpired = true;
			boolean isAllRegionsNearlyExpired = true; // within 1500 ms of the end
			for (LayoutRegion region : regions) {
				if (!region.regionId.equalsIgnoreCase(regionId)) {
					if (!region.ready) {
						isAllRegionsExpired = false;
					}
					// A region counts as nearly expired only when it is at its last widget or has
					// a pending one, and that widget ends within 1500 ms. With an endTime of 10000
					// and an uptime of 8700, 1300 remains and it counts; at an uptime of 8000,
					// 2000 remains and it does not.
					boolean atEnd = region.pendingWidget != null || region.currentIndex >= (region.media.size() - 1);
					if (atEnd) {
						long remaining = (region.currentWidget().endTime) - SystemClock.uptimeMillis();
						boolean isNearlyExpired = remaining - 1500 < 0;
						Log2.setTag("XFA:Region").verbose("isNearlyExpired: %s, result: %s, remaining: %s", region.getName(), isNearlyExpired, remaining);
						if (!isNearlyExpired)
							isAllRegionsNearlyExpired = false;
					} else {
						isAllRegionsNearlyExpired = false;
					}
				}
			}
			Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s", describe(), regionId, isAllRegionsExpired, isAllRegionsNearlyExpired, layoutNode.hasSuffix);
			// actions
			boolean isAction = true;
			// A durationText of "0" skips the action check; any other value lets displayManager
			// decide whether the action is fulfilled.
			if (!layoutNode.durationText.equals("0")) {
				isAction = player.displayManager.isActionFulfilled(layoutNode);
				Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", describe(), layoutNode.durationText, isAction);
			}
			// The event needs all four conditions and is posted at most once per play through
			// expiredEventRaised.
			if (isAction && isAllRegionsExpired && isAnyRegionRunning() && !isStopping()) {
				if (!expiredEventRaised) {
					expiredEventRaised = true;
					Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, raising layout expired event.", describe());
					EventBus.getDefault().post(new RegionExpiredEvent(layoutId, layoutNode, describe()));
				} else {
					Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, layout expired event already raised previously.", describe());
				}
			} else {
				Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, layout still active.", describe());
			}
			// The caller is told to hold its widget only when the item has no suffix, the action
			// is fulfilled and the other regions are all expired or all nearly expired.
			boolean isHoldWidget = !layoutNode.hasSuffix && (isAllRegionsExpired || isAllRegionsNearlyExpired);
			isHoldWidget = isHoldWidget && isAction;
			Log2.setTag("XFA:Layout").verbose("notifyRegionExpired: %s, isHoldWidget: %s", describe(), isHoldWidget);
			return isHoldWidget;
		}
	}

	public final void notifyWidgets(String status) {
		Log2.setTag("XFA:Layout").verbose("notifyWidgets: %s", status);
		for (LayoutRegion region : regions) {
			MediaWidget widget = region.currentWidget();
			if (widget.initialized && widget instanceof WebViewWidget) {
				WebViewWidget webWidget = (WebViewWidget) widget;
				Log2.setTag("XFA:WebView").verbose("xiboIcNotify: %s", status);
				WebView view = webWidget.webView;
				if (view != null) {
					// JSONObject.quote escapes quotes and backslashes in status, so the value
					// stays a single string literal inside the script; the call is skipped if that
					// object is undefined in the page.
					view.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.notifyData(" + JSONObject.quote(status) + ");}", new JsCallback(webWidget, 1));
				}
			}
		}
	}

	/**
	 * Regions match when their regionId equals the decimal text of regionIndex, so 3 matches "3";
	 * only the first matching region is changed.
	 */
	public final void showWidget(int regionIndex, int widgetId) {
		MediaWidget newWidget = drawer == null ? null : drawer.getWidget(widgetId);
		if (newWidget == null)
			return;
		for (LayoutRegion tmpRegion : regions) {
			if (!tmpRegion.regionId.equals(regionIndex+"")) {
				continue;
			}
			try {
				Log2.setTag("XFA:Region").verbose("showWidget: %s. widgetId: %s", tmpRegion.getName(), newWidget.mediaId);
				MediaWidget tmpCurrentWidget = tmpRegion.currentWidget();
				// Showing the widget that is already current does nothing and leaves the actions
				// unchanged.
				if (tmpCurrentWidget.mediaId.equals(newWidget.mediaId)) {
					Log2.setTag("XFA:Region").verbose("showWidget: %s. widget already showing, ignoring.", tmpRegion.getName(), newWidget.mediaId);
					return;
				}
				// The drawer widget takes the region's bounds, replaces the current one and is
				// marked pending before the transition is triggered.
				newWidget.region = tmpRegion;
				Region bounds = tmpRegion.getBounds();
				newWidget.width = bounds.width;
				newWidget.height = bounds.height;
				newWidget.top = bounds.top;
				newWidget.left = bounds.left;
				tmpRegion.replaceWidget(newWidget);
				tmpRegion.pendingWidget = newWidget;
				// The outgoing widget is stopped here only when isVisible reports false; otherwise
				// it is only logged.
				if (!tmpCurrentWidget.isVisible()) {
					Log2.setTag("XFA:Region").verbose("showWidget: %s. stopping widgetId: %s", tmpRegion.getName(), tmpCurrentWidget.mediaId);
					tmpCurrentWidget.stop();
				} else {
					Log2.setTag("XFA:Region").debug("showWidget: %s. existing widget already stopping: %s", tmpRegion.getName(), tmpCurrentWidget.mediaId);
				}
				tmpRegion.transitionTo(tmpRegion.currentIndex, 0, false);
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one.
				new Handler().postDelayed(new PoolTask(3), 200);
			} catch (Exception e) {
				Log2.setTag("XFA:Region").error("showWidget: failed to show widgetId %s, e = %s", newWidget.mediaId, e.getMessage());
				return;
			}
			// Enabled actions sourced from this widget id get the region's bounds so their area
			// matches where the widget now shows; a failure above returns before this step.
			for (Action action : actions) {
				if(action.enabled && action.source.equals("widget") && action.sourceId == widgetId) {
					action.region = tmpRegion.getBounds();
				}
			}
			return;
		}
	}

	/**
	 * Every region with a matching id gets the amount added to its current widget's duration, so
	 * 30 plus 15 gives 45; a negative amount shortens it.
	 */
	public final void extendWidget(int regionIndex, int duration) {
		for (LayoutRegion tmpRegion : regions) {
			if (tmpRegion.regionId.equals(regionIndex+"")) {
				MediaWidget widget = tmpRegion.currentWidget();
				widget.setDuration(widget.duration + duration);
			}
		}
	}

	public final void postRegionUpdate(int regionIndex) {
		for (LayoutRegion region : regions) {
			if (region.regionId.equals(regionIndex+"")) {
				// The refresh is posted through a Handler on the calling thread's Looper.
				new Handler().post(region.refreshTask);
			}
		}
	}

	public final void previousSequence(int regionIndex) {
		for (LayoutRegion region : regions) {
			if (region.regionId.equals(regionIndex+"")) {
				// A region with a count of 1 or less only refreshes, since there is no other
				// widget to step back to.
				if(region.count <= 1) {
					new Handler().post(region.refreshTask);
					continue;
				}
				int previous = region.currentIndex - 1;
				// Stepping back from the first widget wraps to the last: with 4 widgets and index
				// 0, the previous index is 3.
				if (previous < 0) {
					previous = region.media.size() - 1;
				}
				region.setSequence(previous, 0, 0);
			}
		}
	}

	@Override
	public final String toString() {
		return "Layout: " + layoutId;
	}

	public final void resize(Region size) {
		// The old offsets are kept because region positions include them and must be made relative
		// before scaling.
		int oldOffsetX = this.offsetX;
		int oldOffsetY = this.offsetY;
		this.size = size;
		computeScale();
		// computeScale scales from the current size, so scale is the change. Each region and its
		// widgets keep their place: size and position within the layout are scaled by it and
		// moved to the new offsets (offsetX is the top, offsetY the left).
		for (LayoutRegion region : regions) {
			int width = (int) (region.width * scale);
			int height = (int) (region.height * scale);
			// For a top of 100 with an old offsetX of 0, a scale of 0.5 and a new offsetX of 60,
			// the new top is 50 + 60 = 110.
			int top = (int) ((region.top - oldOffsetX) * scale) + this.offsetX;
			int left = (int) ((region.left - oldOffsetY) * scale) + this.offsetY;
			region.width = width;
			region.height = height;
			region.top = top;
			region.left = left;
			try {
				// Every widget in the region is updated, not only the visible one, so later
				// widgets appear at the new place; the drawer is not resized.
				for (MediaWidget widget : region.media) {
					widget.width = width;
					widget.height = height;
					widget.top = top;
					widget.left = left;
				}
				// Only the running region's current view gets new LayoutParams at once; a failure
				// is reported and the loop moves on to the next region.
				if (region.running && region.currentWidget().hasView()) {
					MediaWidget widget = region.currentWidget();
					widget.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(widget.width, widget.height, widget.left, widget.top));
					((AbsoluteLayout) region.layoutHost.view).requestLayout();
				}
			} catch (Exception e) {
				XmdsReporter.report(new ErrorReport(region.player.getApplicationContext(), 2, "XFA:Region", "resize: " + e.getMessage()), true);
			}
		}
	}

	/**
	 * Adds a region the size of the layout holding one stretched ImageMedia that shows
	 * backgroundImage, and appends it to regions.
	 */
	public final void addBackground(int zIndex) {
		LayoutRegion region = new LayoutRegion(player, this.layoutHost);
		region.init(this, "background", this.width, this.height, this.offsetX, this.offsetY, zIndex);
		WidgetOptions options = new WidgetOptions();
		options.put("uri", this.backgroundImage);
		options.put("scaleType", "stretch");
		MediaWidget widget = new ImageMedia();
		widget.player = player;
		widget.scene = layoutHost;
		widget.configure(region, "background", "image", this.width, this.height, this.offsetX, this.offsetY, 1, false, options);
		region.addWidget(widget);
		regions.add(region);
	}

	/* scales the layout to fit the available size and centres it */
	public final void computeScale() {
		// The smaller ratio keeps the aspect ratio. For a 1920x1080 target and a 1080x1920 layout,
		// min(1.777, 0.5625) = 0.5625 gives a width of 607 and a height of 1080.
		double min = Math.min((double) size.width / width, (double) size.height / height);
		// A zero-width or zero-height target gives 0, which is replaced by 1 so the layout keeps
		// its size.
		if (min == 0.0) {
			min = 1.0;
		}
		scale = min;
		// width and height are overwritten, so a later call scales from the already-scaled size;
		// resize relies on that.
		width = (int) (width * min);
		height = (int) (height * min);
		int horizontal;
		int vertical;
		try {
			horizontal = Math.abs(size.width - width);
			vertical = Math.abs(size.height - height);
			if (horizontal != 0) {
				horizontal /= 2;
			}
			if (vertical != 0) {
				vertical /= 2;
			}
		} catch (Exception e) {
			horizontal = 0;
			vertical = 0;
		}
		// In the example, the horizontal margin is (1920 - 607) / 2 = 656, which goes into
		// offsetY, and the vertical margin of 0 goes into offsetX, each plus the target's origin.
		offsetX = vertical + size.top;
		offsetY = horizontal + size.left;
	}

	/* adds a license warning to this layout */
	public final void addLicenseNotice(int zIndex) {
		LayoutRegion region = new LayoutRegion(player, this.layoutHost);
		// The strip is 100 high across the layout width, with a top of height/2 - 100 (440 for a
		// height of 1080), and is not shifted by the layout offsets.
		region.init(this, "notice", this.width, 100, this.height/2 - 100, 0, zIndex);
		WidgetOptions options = new WidgetOptions();
		options.put("scaleFactor", this.scale+"");
		options.put("originalWidth", this.width+"");
		options.put("originalHeight", this.height+"");
		options.put("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");
		MediaWidget widget = new TextWidget(2);
		widget.player = player;
		widget.scene = layoutHost;
		widget.configure(region, "notice", "text", this.width, 100, this.height/2 - 100, 0, 30, false, options);
		region.addWidget(widget);
		regions.add(region);
	}

	public final void setStopping(boolean value) {
		synchronized(lock) {
			stopping = value;
		}
	}

	/**
	 * Resets the expiry flag and stopping, posts layout_start, paints the host background unless
	 * the item has a suffix, then starts every region.
	 */
	public final void start() {
		Log2.setTag("XFA:Layout").verbose("start: %s", describe());
		expiredEventRaised = false;
		startTime = new LocalDateTime();
		LayoutEvent play = new LayoutEvent("layout_start", enableStat);
		/* records the stats */
		play.key = "L"+describe();
		play.regionId = layoutNode.sequence;
		play.maxPlays = layoutNode.childCount;
		play.layoutId = layoutId;
		EventBus.getDefault().post(play);
		setStopping(false);
		/* background Color */
		Log2.setTag("XFA:Layout").verbose("setBackgroundColour: %s", describe());
		if(!layoutNode.hasSuffix && !backgroundColor.equals("")) {
			int color = Color.BLACK; /* default */
			try {
				// A short form such as "#abc" is expanded to "#aabbcc", because Color.parseColor
				// only accepts the six- or eight-digit forms.
				if (backgroundColor.length() == 4) {
					backgroundColor = "#" + backgroundColor.charAt(1) + backgroundColor.charAt(1) + backgroundColor.charAt(2) + backgroundColor.charAt(2) + backgroundColor.charAt(3) + backgroundColor.charAt(3);
				}
				// An unparsable colour is reported and the background stays black.
				color = Color.parseColor(backgroundColor);
			} catch (Exception e) {
				XmdsReporter.report(new ErrorReport(player.getApplicationContext(), "start", e.getMessage()), true);
			}
			((AbsoluteLayout)(this.layoutHost.view)).setBackgroundColor(color);
		}
		/* start the regions */
		for (LayoutRegion region : regions) {
			// running is set before startPlayback, so isAnyRegionRunning already sees the region
			// while it starts.
			region.running = true;
			Log2.setTag("XFA:Region").verbose("start: %s, view index is %s", region.getName(), region.index);
			region.startPlayback(true);
			/* setup widget transitions period */
			if (region.media.size() > 1) {
				// Only regions with more than one widget have a transition to the next index
				// scheduled.
				region.transitionTo(region.currentIndex + 1, 0, false);
			}
		}
		// The current layoutId is sent as status only when that setting is on and the item has no
		// suffix.
		if (PlayerSettings.sendCurrentLayoutAsStatus && !layoutNode.hasSuffix) {
			LocationReport report = new LocationReport(player.getApplicationContext(), "currentLayoutId", layoutId + "");
			XmdsReporter.reportLocation(report);
		}
	}

	/**
	 * This method and the three after it only forward to bringRegionsToFront, extendWidget,
	 * isAnyRegionRunning and getSize.
	 */
	public final void bringToFront() {
		bringRegionsToFront();
	}

	public final void extendWidgetDuration(int regionIndex, int duration) {
		extendWidget(regionIndex, duration);
	}

	public final boolean isRunning() {
		return isAnyRegionRunning();
	}

	public final Region getBounds() {
		return getSize();
	}
}
