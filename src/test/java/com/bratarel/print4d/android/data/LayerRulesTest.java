/*
 * Reads the stub backend's channels.json, builds a ChannelInfo from its first channel and checks,
 * for each listed layer id, the parsed class, layer type, group type and one typical field, then
 * that the layer goes into an Intent extra without file descriptors. Small inline JSON then checks
 * type matching, and the whole channel is written to a Parcel, read back and compared field by
 * field through assertSameFields. The second test builds a tiny channel inline to check how an
 * asset's layer ids select the channel's layers and how asset lookups treat case, unknown ids and
 * null.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The rules the asset screens rest on: the channel's layers parse to the class of their type and
 * travel through a Parcel (as they do between screens) unchanged; an asset's layer ids pick the
 * channel's layers ignoring case.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {

    @Test
    public void channelLayersParseToTheirTypeAndSurviveAParcel() throws Exception {
        // The path is relative, so the test must run with the module root as its working
        // directory.
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/data/channels.json")), "UTF-8");
        ChannelInfo channel = new ChannelInfo(new JSONObject(data).getJSONArray("channels").getJSONObject(0));

        // Each row holds the layer id, expected class, layer type, group type, a getter for one
        // field, and that field's expected value. The expected URLs contain the literal ${base}
        // text, so the assertions require it to come back unexpanded.
        Object[][] expected = {
                {"info1", InfoLayerInfo.class, 7, 1, (Function<LayerInfo, Object>) l -> ((InfoLayerInfo) l).getBannerUrl(), "${base}/images/banner.png"},
                {"image1", ImageLayerInfo.class, 1, 2, (Function<LayerInfo, Object>) LayerInfo::getPreviewWidth, 320f},
                {"video1", VideoLayerInfo.class, 2, 2, (Function<LayerInfo, Object>) LayerInfo::getPreviewUrl, "${base}/images/video-preview.png"},
                {"website1", WebsiteLayerInfo.class, 3, 2, (Function<LayerInfo, Object>) LayerInfo::getUrl, "${base}/layers/a1/website1"},
                {"youtube1", YoutubeLayerInfo.class, 4, 2, (Function<LayerInfo, Object>) l -> ((YoutubeLayerInfo) l).getYoutubeId(), "M7lc1UVf-VE"},
                {"contact1", ContactLayerInfo.class, 5, 3, (Function<LayerInfo, Object>) l -> ((ContactLayerInfo) l).getLastName() + " "
                        + ((ContactLayerInfo) l).getContacts().size() + " " + ((ContactLayerInfo) l).getLatitude() + " " + l.getPreviewUrl(),
                        "Berger 4 52.52 ${base}/images/contact.png"},
                {"address1", ContactLayerInfo.class, 5, 3, (Function<LayerInfo, Object>) l -> ((ContactLayerInfo) l).getCity(), "Berlin"},
                {"event1", CalendarLayerInfo.class, 6, 4, (Function<LayerInfo, Object>) l -> ((CalendarLayerInfo) l).getLocation() + " "
                        + ((CalendarLayerInfo) l).getStartTimestamp() + " " + ((CalendarLayerInfo) l).isNoTime(),
                        "Market Square " + Instant.parse("2030-07-13T10:00:00Z").toEpochMilli() + " false"},
                {"calendar1", CalendarLayerInfo.class, 6, 4, (Function<LayerInfo, Object>) l -> ((CalendarLayerInfo) l).getContinueUrl(), "${base}/layers/a1/calendar1"},
                {"app1", AppLayerInfo.class, 8, 5, (Function<LayerInfo, Object>) LayerInfo::getUrl, "${base}/layers/a1/app1"},
                {"promotion1", PromotionLayerInfo.class, 9, 5, (Function<LayerInfo, Object>) l -> ((PromotionLayerInfo) l).getEndTimestamp(),
                        Instant.parse("2099-12-31T23:59:59Z").toEpochMilli()},
                {"offer1", OfferLayerInfo.class, 12, 5, (Function<LayerInfo, Object>) l -> ((OfferLayerInfo) l).getImageUrl(), "${base}/images/offer.png"},
                {"tiles1", LayerInfo.class, 10, 6, (Function<LayerInfo, Object>) LayerInfo::getIconId, 6},
                {"fullscreen1", LayerInfo.class, 11, 6, (Function<LayerInfo, Object>) LayerInfo::getUrl, "${base}/layers/a2/fullscreen1"},
        };
        for (Object[] row : expected) {
            // tiles1 and fullscreen1 are looked up in the channel's second asset (index 1) and
            // every other id in the first (index 0), so the order of getAssets matters here.
            LayerInfo layer = channel.getAssets().get(row[0].equals("tiles1") || row[0].equals("fullscreen1") ? 1 : 0).getLayerForId((String) row[0]);
            assertEquals(row[0] + " class", row[1], layer.getClass());
            assertEquals(row[0] + " type", row[2], layer.getLayerType());
            assertEquals(row[0] + " group", row[3], layer.getLayerGroupType());
            @SuppressWarnings("unchecked")
            Object field = ((Function<LayerInfo, Object>) row[4]).apply(layer);
            assertEquals(row[0] + " field", row[5], field);
            // putExtra accepts the layer as an extra, and the Intent must report no file
            // descriptors.
            assertFalse(row[0] + " as an extra", new Intent().putExtra("layer", layer).hasFileDescriptors());
        }
        // the type is matched ignoring case; an unknown one gives a plain layer
        assertEquals(ImageLayerInfo.class, LayerInfo.layerInfoFromData(new JSONObject("{id:'x',type:'IMAGE'}")).getClass());
        // The type "poll" matches no known type, so the result is a plain LayerInfo whose group
        // type is 0.
        LayerInfo unknown = LayerInfo.layerInfoFromData(new JSONObject("{id:'y',type:'poll'}"));
        assertEquals(LayerInfo.class, unknown.getClass());
        assertEquals(0, unknown.getLayerGroupType());

        Parcel parcel = Parcel.obtain();
        channel.writeToParcel(parcel, 0);
        // Rewinding to 0 is required, because after writing, the position sits at the end and
        // reading would find nothing.
        parcel.setDataPosition(0);
        ChannelInfo restored = ChannelInfo.CREATOR.createFromParcel(parcel);
        // If the reader consumes fewer bytes than the writer produced, for example because a field
        // is written but never read, bytes remain and this fails.
        assertEquals("bytes left unread", 0, parcel.dataAvail());
        parcel.recycle();
        assertSameFields("channel", channel, restored);
    }

    @Test
    public void assetLayerIdsMatchTheChannelsLayersIgnoringCase() throws Exception {
        // org.json accepts unquoted keys and single quotes. Asset A1 lists ids in mixed case, an
        // unknown one and an empty one; a2 lists only an unknown id but carries its own layers.
        ChannelInfo channel = new ChannelInfo(new JSONObject("{id:'c',layers:[{id:'Info1',type:'info'},{id:'img',type:'image'}],"
                + "assets:[{id:'A1',layerIds:['IMG','nope','info1','']},{id:'a2',layerIds:['nope'],layers:[{id:'own',type:'website'}]}]}"));

        AssetInfo first = channel.getAssetWithId("a1");
        // The empty id is dropped, while the unknown id and the original spelling are kept.
        assertEquals(List.of("IMG", "nope", "info1"), first.getLayerIds());
        // Layers follow the order of the asset's ids: IMG picks img, nope is skipped, and info1
        // picks Info1 with the channel's own spelling.
        assertEquals(List.of("img", "Info1"), ids(first.getLayers()));
        // assertSame requires the very object in the asset's list, not an equal copy.
        assertSame(first.getLayers().get(1), first.getLayerForId("INFO1"));
        assertNull(first.getLayerForId("nope"));
        assertNull(first.getLayerForId(null));
        assertTrue(first.containsLayerOfGroupType(2));
        assertEquals(List.of("Info1"), ids(first.layersForGroupType(1)));
        assertFalse(first.containsLayerOfGroupType(6));
        // A group with no layers gives null rather than an empty list.
        assertNull(first.layersForGroupType(6));

        // no id matches: the asset keeps its own layers
        assertEquals(List.of("own"), ids(channel.getAssetWithId("A2").getLayers()));
        assertNull(channel.getAssetWithId("a3"));
        assertNull(channel.getAssetWithId(null));
    }

    private static List<String> ids(List<LayerInfo> pLayers) {
        List<String> ids = new ArrayList<>();
        for (LayerInfo layer : pLayers) {
            ids.add(layer.getLayerId());
        }
        return ids;
    }

    /** Every field of the app's data classes, through lists and nested objects. */
    private static void assertSameFields(String pPath, Object pExpected, Object pActual) throws Exception {
        // Comparing classes first also covers null: both null passes, one null fails.
        assertEquals(pPath, pExpected == null ? null : pExpected.getClass(), pActual == null ? null : pActual.getClass());
        if (pExpected instanceof List) {
            List<?> expected = (List<?>) pExpected;
            // Lists are compared by size, then element by element, with the index appended to the
            // path, such as channel.<field>[2].
            assertEquals(pPath + " size", expected.size(), ((List<?>) pActual).size());
            for (int i = 0; i < expected.size(); i++) {
                assertSameFields(pPath + "[" + i + "]", expected.get(i), ((List<?>) pActual).get(i));
            }
        } else if (pExpected != null && pExpected.getClass().getName().startsWith("com.bratarel.")) {
            // For the app's own classes, the walk climbs from the class to its superclasses,
            // stopping before Object, so inherited fields are compared too.
            for (Class<?> type = pExpected.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        // Needed to read private fields; static fields are skipped because they
                        // are not part of the parcelled state.
                        field.setAccessible(true);
                        assertSameFields(pPath + "." + field.getName(), field.get(pExpected), field.get(pActual));
                    }
                }
            }
        } else {
            // Any other value, such as strings, numbers and JDK types, is compared with equals.
            assertEquals(pPath, pExpected, pActual);
        }
    }
}
