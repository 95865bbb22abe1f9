/*
 * Robolectric tests that drive the merchant app's goods screens against a stub server, whose Store
 * they seed directly. The helpers add categories, goods and served pictures to that Store under
 * its monitor, write one-colour PNG files for the device gallery, and read list sizes and row
 * images back from the views. Every test first calls merchantAtHome(), then seeds data, then taps
 * through the screens. The tests check catalogue paging per category, search by name or code,
 * adding and changing goods with pictures, category creation, required-field toasts, failed
 * requests and late page answers. They also check that pictures stay put when rows are reused or a
 * screen is rebuilt.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalritec.hookwinmerchant.activity.GoodsManage_Search;
import com.dalritec.hookwinmerchant.activity.SearchGoods;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.Store;

public class GoodsTest extends AppTest {

    /** A category of the merchant, made as add_goods_type would. */
    private Store.GoodsType category(String name, String parentId) {
        // The stub server answers from this same Store, so fields are filled while holding its
        // monitor. The type becomes visible to requests only once it is put into goodsTypes.
        Store store = server.store();
        synchronized (store) {
            Store.GoodsType t = new Store.GoodsType();
            // The id comes from store.newId(), so it cannot clash with ids the server gives to
            // categories made through the app.
            t.id = store.newId();
            t.traderId = store.userByUsername("13800000001").traderId;
            // In these tests "0" is the parent of a top-level category;
            // newCategoryUnderTheChosenParentCanBePicked expects that value for a category made in
            // the app.
            t.parentId = parentId;
            t.name = name;
            store.goodsTypes.put(t.id, t);
            return t;
        }
    }

    /** Goods of the merchant, made as add_goods would. */
    private Store.Goods goods(Store.GoodsType type, String name, String code, String price) {
        Store store = server.store();
        synchronized (store) {
            Store.User u = store.userByUsername("13800000001");
            Store.Goods g = new Store.Goods();
            g.id = store.newId();
            g.traderId = u.traderId;
            g.shopId = u.shopId;
            g.typeId = type.id;
            // The goods carries its type's parent as well as the type, so seeded goods match the
            // shape the app's own adds get.
            g.parentId = type.parentId;
            g.name = name;
            g.code = code;
            // BigDecimal built from the string keeps its scale, so "1.50" is listed as "1.50"
            // while "16" is listed as "16".
            g.price = new BigDecimal(price);
            g.unitId = "1";
            store.goods.put(g.id, g);
            return g;
        }
    }

    /** A small one-colour PNG file on the host. */
    private static File png(String name, int rgb) throws IOException {
        // Every pixel has the same colour, so each colour gives a different file, and
        // assertArrayEquals can tell which picture ended up where on the server.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        // Each call gets a fresh temp directory, so a reused name such as "red.png" never
        // overwrites an earlier file.
        File f = new File(Files.createTempDirectory("pictures").toFile(), name);
        ImageIO.write(image, "png", f);
        return f;
    }

    private int rows(String id) {
        // Counts adapter items, not child views, so it also counts loaded rows that are scrolled
        // off screen.
        return ((AdapterView<?>) app.find(id)).getAdapter().getCount();
    }

    /** The picture the first shown row of list ID holds in its image view IMAGE (null: none). */
    private Drawable picture(String id, int image) {
        // findViewById on the list returns the first matching descendant, which is the first shown
        // row's image view.
        return ((ImageView) app.find(id).findViewById(image)).getDrawable();
    }

    /** Gives the goods a picture served by the server. */
    private void picture(Store.Goods g) throws IOException {
        synchronized (server.store()) {
            // The bytes are stored under "g" + id + ".png", which is the URL's last path segment;
            // file() uses that segment to read them back.
            server.store().files.put("g" + g.id + ".png", Files.readAllBytes(png("g.png", 0x00ff00).toPath()));
            g.pictures.add("http://shop.merchant.example/files/g" + g.id + ".png");
        }
    }

    private String string(int id) {
        return app.app().getString(id);
    }

    /** From the goods form's add cell, picks the gallery's first N pictures. */
    private void pickPictures(String grid, int addCell, int n) {
        // Tapping the add cell opens a popup whose photo button leads to the gallery. The helper
        // then takes the first bucket, selects images 0 to n-1, and confirms back to the form.
        app.pick(grid, addCell).tap("item_popupwindows_Photo");
        assertEquals("ImageBucketChooseActivity", screen());
        app.pick("image_bucket_choose_activity_buckets", 0);
        for (int i = 0; i < n; i++) {
            app.pick("image_bucket_choose_activity_images", i);
        }
        app.tap("image_bucket_choose_activity_confirm");
    }

    @Test
    public void catalogueShowsCategoriesAndPagesOfTheirGoods() throws IOException {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        Store.GoodsType cake = category("Cake", "0");
        // 25 Tea goods make pages of 10, 10 and 5. Only Tea 1 gets a served picture.
        for (int i = 1; i <= 25; i++) {
            Store.Goods g = goods(tea, "Tea " + i, "69000" + i, i + ".50");
            if (i == 1) picture(g);
        }
        goods(cake, "Cheese cake", "69100", "18");
        app.tap("homepager_img5");
        assertEquals("GoodsManage", screen());
        // One list row per category: Tea and Cake.
        assertEquals(2, rows("goodsmanage_listtype"));
        assertEquals(10, rows("goodsmanage_xListView"));
        assertTrue(app.show().contains("row 0: Tea 1 | 1.50 |"));
        assertNotNull(picture("goodsmanage_xListView", R.id.item_goodsmanage_img));
        // Scrolling to the end starts a load-more. The 1.5 s wait covers the 1 s delay that
        // second() notes, so page two has arrived before the count is read.
        app.scroll("goodsmanage_xListView").waitFor(1.5);
        assertEquals(20, rows("goodsmanage_xListView"));
        app.scroll("goodsmanage_xListView").waitFor(1.5);
        // The third page holds the last 5 goods, bringing the total to 25.
        assertEquals(25, rows("goodsmanage_xListView"));

        app.pick("goodsmanage_listtype", 1);
        assertEquals(1, rows("goodsmanage_xListView"));
        assertNull(picture("goodsmanage_xListView", R.id.item_goodsmanage_img)); // the reused row drops Tea 1's picture
        goods(cake, "Lemon cake", "69101", "16");
        // A pull reloads Cake's first page, which now includes Lemon cake, added to the Store
        // after the list was first shown.
        app.pull("goodsmanage_xListView");
        assertEquals(2, rows("goodsmanage_xListView"));
        assertTrue(app.show().contains("row 1: Lemon cake | 16 |"));

        app.pick("goodsmanage_xListView", 1).waitFor(1);
        assertEquals("ChangeGoods", screen());
        assertEquals("Lemon cake", app.text("change_goods_name"));
        assertEquals("69101", app.text("change_goods_scan"));
    }

    @Test
    public void searchFindsGoodsByNameOrCode() {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        goods(tea, "Green tea", "6901", "12");
        goods(tea, "Black tea", "6902", "10");
        goods(tea, "Milk", "6903", "5");
        app.tap("homepager_img5").tap("goodsmanage_edit");
        assertEquals("GoodsManage_Search", screen());
        // "tea" matches Green tea and Black tea but not Milk.
        app.type("goodsmanage_searchgoods_edit", "tea").tap("goodsmanage_searchgoods_search");
        assertEquals(2, rows("goodsmanage_searchgoods_listview"));
        // A code also works as the search term: 6903 matches Milk only.
        app.type("goodsmanage_searchgoods_edit", "6903").tap("goodsmanage_searchgoods_search");
        assertEquals(1, rows("goodsmanage_searchgoods_listview"));
        assertTrue(app.show().contains("row 0: Milk | 5 |"));
        app.pick("goodsmanage_searchgoods_listview", 0).waitFor(1);
        assertEquals("ChangeGoods", screen());
        assertEquals("Milk", app.text("change_goods_name"));
        app.back();
        // Back from ChangeGoods is expected to land on the catalogue, not on the search screen.
        assertEquals("GoodsManage", screen());
    }

    /** The catalogue's and the cashier's goods searches: text field, search button, list. */
    private static final String[][] SEARCHES = {
            {"goodsmanage_searchgoods_edit", "goodsmanage_searchgoods_search", "goodsmanage_searchgoods_listview"},
            {"searchgoods_edit", "searchgoods_search", "searchgoods_xListView"}};
    /**
     * Indexed like SEARCHES: entry 0 is the catalogue search, entry 1 the cashier search.
     */
    private static final Class<?>[] SEARCH_SCREENS = {GoodsManage_Search.class, SearchGoods.class};

    private void openSearch(int i) {
        // Both search screens are opened directly with the same "type" extra, "SelectGoods", so
        // one test body can drive either of them.
        app.open(new Intent(app.app(), SEARCH_SCREENS[i]).putExtra("type", "SelectGoods"));
    }

    @Test
    public void aNewSearchPagesFromItsStartAgain() {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        // 12 matching goods make one full page of 10 and a second page of 2.
        for (int i = 1; i <= 12; i++) {
            goods(tea, "Tea " + i, "69000" + i, "1");
        }
        for (int s = 0; s < 2; s++) {
            String[] ids = SEARCHES[s];
            openSearch(s);
            app.type(ids[0], "Tea").tap(ids[1]);
            // Three scrolls go past the last page; the extra scrolls add nothing, so the count
            // stays at 12.
            for (int i = 0; i < 3; i++) {
                app.scroll(ids[2]).waitFor(1.5);
            }
            assertEquals(12, rows(ids[2]));
            app.tap(ids[1]);
            // Searching again starts from page one, giving 10 rows rather than 12 or 22.
            assertEquals(10, rows(ids[2]));
            app.scroll(ids[2]).waitFor(1.5);
            // The next scroll fetches page two again (12 rows), which shows that paging restarted
            // instead of carrying on after the old last page.
            assertEquals(12, rows(ids[2]));
            app.back();
        }
    }

    @Test
    public void newGoodsWithScannedCodeUnitCategoryAndPicturesShowsInTheCatalogue() throws IOException {
        merchantAtHome();
        category("Tea", "0");
        File red = png("red.png", 0xff0000);
        File blue = png("blue.png", 0x0000ff);
        File green = png("green.png", 0x00ff00);
        // Pictures are added red, then blue, then green. The gallery lists the newest first, so
        // picks 0 to 2 are green, blue and red.
        app.picture(red.getPath()).picture(blue.getPath()).picture(green.getPath());

        app.tap("homepager_img1");
        assertEquals("NewGoods", screen());
        app.type("new_goods_name", "Green tea").type("new_goods_nickname", "GT").type("new_goods_standard", "250g");
        app.type("new_goods_price", "15").type("new_goods_sellingprice", "12.5");
        app.type("new_goods_userprice", "11").type("new_goods_limitprice", "10");
        app.tap("new_goods_layout1").pick("newgoods_sort_list", 0).tap("newgoods_sort_button");
        assertEquals("Tea", app.text("new_goods_sort"));
        app.tap("new_goods_layout2");
        assertEquals("CaptureActivity", screen());
        app.type("capture_code", "6901234").tap("capture_ok");
        assertEquals("6901234", app.text("new_goods_scan"));
        app.tap("new_goods_layout6");
        assertEquals("SelectNewGoodsUnit", screen());
        // Unit row 2 is saved as unitId "3", checked below; in the change test, row 1 is saved as
        // "2".
        app.pick("selectgoodsunit_xListView", 2);
        assertEquals("件", app.text("new_goods_unit"));
        pickPictures("newgoods_gridview", 0, 3);
        assertEquals("NewGoods", screen());
        assertEquals(3, rows("newgoods_gridview"));
        // the gallery lists the newest first: green, blue, red; the last one is viewed and dropped
        app.pick("newgoods_gridview", 2);
        assertEquals("ImageZoomActivity", screen());
        assertEquals("3/3", app.text("image_zoom_activity_index"));
        app.tap("image_zoom_activity_delete").back();
        assertEquals("NewGoods", screen());
        // Two pictures remain, and with the add cell the grid still holds 3 cells.
        assertEquals(3, rows("newgoods_gridview"));

        app.tap("top_extra").waitFor(2);
        assertEquals("HomePager", screen());
        assertEquals(string(R.string.xingzspcg), app.toast());
        // The Store held no goods before this save, so the first value is the new one.
        Store.Goods g = server.store().goods.values().iterator().next();
        assertEquals("Green tea", g.name);
        assertEquals("GT", g.nick);
        assertEquals("250g", g.size);
        assertEquals("6901234", g.code);
        // Each form field maps to its own price field: sellingprice to price, price to listPrice,
        // userprice to memberPrice and limitprice to minPrice. For example, the 15 typed into
        // new_goods_price ends up as listPrice 15.
        assertEquals(new BigDecimal("12.5"), g.price);
        assertEquals(new BigDecimal("15"), g.listPrice);
        assertEquals(new BigDecimal("11"), g.memberPrice);
        assertEquals(new BigDecimal("10"), g.minPrice);
        assertEquals("3", g.unitId);
        assertEquals(Store.Goods.ON_SALE, g.status);
        assertEquals(2, g.pictures.size());
        // The server keeps the grid's order: green, then blue. Red, the third picture, was dropped
        // before saving.
        assertArrayEquals(Files.readAllBytes(green.toPath()), file(g.pictures.get(0)));
        assertArrayEquals(Files.readAllBytes(blue.toPath()), file(g.pictures.get(1)));

        app.tap("homepager_img5");
        assertTrue(app.show().contains("row 0: Green tea | 12.5 |"));
        // The catalogue row's image is fetched from the stub server's files route and answered
        // with status 200.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("GET shop.merchant.example/files/") && l.endsWith("200")));
    }

    private byte[] file(String url) {
        synchronized (server.store()) {
            // Uses the text after the last '/' as the key, so ".../files/old.png" reads "old.png".
            // The result is null if no such file is stored.
            return server.store().files.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    @Test
    public void changeGoodsSavesEveryFieldItsStateAndPictures() throws IOException {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        category("Cake", "0");
        Store.Goods g = goods(tea, "Green tea", "6901", "12");
        Store.Goods other = goods(tea, "Black tea", "6902", "10");
        File red = png("red.png", 0xff0000);
        synchronized (server.store()) {
            server.store().files.put("old.png", Files.readAllBytes(red.toPath()));
            // g starts with one served picture, so its grid opens with that picture plus the add
            // cell.
            g.pictures.add("http://shop.merchant.example/files/old.png");
        }
        File blue = png("blue.png", 0x0000ff);
        app.picture(blue.getPath());

        app.tap("homepager_img5").pick("goodsmanage_xListView", 0).waitFor(1);
        assertEquals("ChangeGoods", screen());
        assertEquals("12", app.text("change_goods_sellingprice"));
        assertEquals("Tea", app.text("change_goods_sort"));
        assertEquals(2, rows("changegoods_gridview"));
        app.type("change_goods_name", "Jasmine tea").type("change_goods_sellingprice", "13.5");
        app.type("change_goods_price", "16").type("change_goods_userprice", "12").type("change_goods_limitprice", "11");
        app.type("change_goods_nickname", "JT").type("change_goods_standard", "100g");
        app.tap("change_goods_layout2").type("capture_code", "6909").tap("capture_ok");
        // Unit row 1 is saved as unitId "2".
        app.tap("change_goods_layout6").pick("selectgoodsunit_xListView", 1);
        // Category row 1 is Cake, as the typeId check after saving confirms.
        app.tap("change_goods_layout1").pick("newgoods_sort_list", 1).tap("newgoods_sort_button");
        // Unchecking the state box is saved as status "2", not ON_SALE.
        app.tap("change_goods_state");
        // The add cell sits at index 1, after the one existing picture.
        pickPictures("changegoods_gridview", 1, 1);
        assertEquals(3, rows("changegoods_gridview"));

        app.tap("top_extra").waitFor(2);
        assertEquals("GoodsManage", screen());
        assertEquals("Jasmine tea", g.name);
        assertEquals("JT", g.nick);
        assertEquals("100g", g.size);
        assertEquals("6909", g.code);
        assertEquals(new BigDecimal("13.5"), g.price);
        assertEquals(new BigDecimal("16"), g.listPrice);
        assertEquals(new BigDecimal("12"), g.memberPrice);
        assertEquals(new BigDecimal("11"), g.minPrice);
        assertEquals("2", g.unitId);
        assertEquals("Cake", server.store().goodsTypes.get(g.typeId).name);
        assertEquals("2", g.status);
        assertEquals(2, g.pictures.size());
        // The existing red picture stays first and the newly picked blue one follows it.
        assertArrayEquals(Files.readAllBytes(red.toPath()), file(g.pictures.get(0)));
        assertArrayEquals(Files.readAllBytes(blue.toPath()), file(g.pictures.get(1)));

        // After the change the goods is listed under Cake, category row 1.
        app.pick("goodsmanage_listtype", 1).pick("goodsmanage_xListView", 0).waitFor(1);
        assertEquals("Jasmine tea", app.text("change_goods_name"));
        assertFalse(((CheckBox) app.find("change_goods_state")).isChecked());
        assertEquals(3, rows("changegoods_gridview"));
        app.tap("top_extra").waitFor(2);
        // Saving again without changes keeps status "2"; the unchecked box reloaded from the
        // server is written back as it is.
        assertEquals("2", g.status);

        // the next goods starts with its own pictures (none)
        app.pick("goodsmanage_xListView", 0).waitFor(1);
        assertEquals("Black tea", app.text("change_goods_name"));
        // Only the add cell is shown, so Black tea does not take over Jasmine tea's pictures.
        assertEquals(1, rows("changegoods_gridview"));
        assertTrue(other.pictures.isEmpty());
    }

    @Test
    public void newCategoryUnderTheChosenParentCanBePicked() {
        merchantAtHome();
        app.tap("homepager_img1").tap("new_goods_layout1");
        assertEquals("NewGoods_Sort", screen());
        // Confirming with nothing picked gives a toast and stays on the chooser.
        app.tap("newgoods_sort_button");
        assertEquals(string(R.string.qingxzygfl), app.toast());
        app.tap("top_extra");
        assertEquals("CreatSort", screen());
        app.tap("create_sort_bn");
        // An empty name gives a toast and creates nothing.
        assertEquals(string(R.string.qingsrxzfl), app.toast());
        app.type("create_sort_et", "Drinks").tap("create_sort_bn");
        assertEquals("NewGoods_Sort", screen());
        assertEquals(1, rows("newgoods_sort_list"));

        // With Drinks picked, the new category's label names Drinks as its parent.
        app.pick("newgoods_sort_list", 0).tap("top_extra");
        assertEquals(string(R.string.shangyjfl2) + "Drinks", app.text("create_sort_tv"));
        app.type("create_sort_et", "Juice").tap("create_sort_bn");
        // The last pick decides what the form takes; the form then shows Juice.
        app.pick("newgoods_sort_list", 0).pick("newgoods_sort_list", 1).tap("newgoods_sort_button");
        assertEquals("NewGoods", screen());
        assertEquals("Juice", app.text("new_goods_sort"));
        Store.GoodsType drinks = null, juice = null;
        for (Store.GoodsType t : server.store().goodsTypes.values()) {
            if (t.name.equals("Drinks")) drinks = t;
            if (t.name.equals("Juice")) juice = t;
        }
        assertEquals("0", drinks.parentId);
        // Drinks is top-level and Juice is stored under Drinks.
        assertEquals(drinks.id, juice.parentId);
    }

    @Test
    public void newGoodsNeedsNamePriceCodeCategoryAndUnit() {
        merchantAtHome();
        category("Tea", "0");
        app.tap("homepager_img1").tap("top_extra");
        // The form checks name, selling price, code, category and unit in that order. Each step
        // fills in the field whose toast came last, so every check is reached once.
        assertEquals(string(R.string.qingsrspmc), app.toast());
        app.type("new_goods_name", "Green tea").tap("top_extra");
        assertEquals(string(R.string.qingsrspsj), app.toast());
        app.type("new_goods_sellingprice", "12").tap("top_extra");
        assertEquals(string(R.string.qingsm), app.toast());
        app.tap("new_goods_layout2").type("capture_code", "6901").tap("capture_ok").tap("top_extra");
        assertEquals(string(R.string.xuanzfl), app.toast());
        app.tap("new_goods_layout1").pick("newgoods_sort_list", 0).tap("newgoods_sort_button").tap("top_extra");
        assertEquals(string(R.string.qingxzspdw), app.toast());
        assertEquals("NewGoods", screen());
        assertTrue(server.store().goods.isEmpty());
        // None of the rejected saves sends an add_goods request.
        assertFalse(server.log().stream().anyMatch(l -> l.contains("add_goods?")));
    }

    /** Makes the route fail the given way ("garble": no JSON; "drop": no answer) and forgets earlier toasts. */
    private void fail(String how, String route) {
        if (how.equals("drop")) server.drop(route); else server.garble(route);
        // Resetting keeps a toast from an earlier step from passing as this failure's toast.
        ShadowToast.reset();
    }

    @Test
    public void goodsRequestsThatFailSayThatTheNetworkFailed() throws IOException {
        merchantAtHome();
        category("Tea", "0");
        // Each request is failed both ways: once with a garbled answer and once with no answer.
        String[] ways = {"garble", "drop"};
        app.tap("homepager_img1").type("new_goods_name", "Green tea").type("new_goods_sellingprice", "12");
        app.tap("new_goods_layout2").type("capture_code", "6901").tap("capture_ok");
        app.tap("new_goods_layout1").pick("newgoods_sort_list", 0).tap("newgoods_sort_button");
        app.tap("new_goods_layout6").pick("selectgoodsunit_xListView", 0);
        for (String how : ways) {
            fail(how, "add_goods");
            app.tap("top_extra").waitFor(2);
            failureShown();
        }
        app.picture(png("red.png", 0xff0000).getPath());
        // With a picture in the form, saving first calls upload_imgs, so that route's failure is
        // the one shown.
        pickPictures("newgoods_gridview", 0, 1);
        for (String how : ways) {
            fail(how, "upload_imgs");
            app.tap("top_extra").waitFor(2);
            failureShown();
        }
        for (String how : ways) {
            fail(how, "get_goods_unit_list");
            // Opening the unit screen loads the unit list.
            app.tap("new_goods_layout6");
            failureShown();
            app.back();
        }
        app.tap("new_goods_layout1").tap("top_extra").type("create_sort_et", "Drinks");
        for (String how : ways) {
            fail(how, "add_goods_type");
            app.tap("create_sort_bn");
            failureShown();
            assertEquals("CreatSort", screen());
        }
        // Three backs leave CreatSort, the category chooser and the form.
        app.back().back().back();
        assertEquals("HomePager", screen());
        // get_goods_list serves the catalogue, the catalogue search and the cashier search, so all
        // three must report its failure.
        for (String how : ways) {
            fail(how, "get_goods_list");
            app.tap("homepager_img5");
            failureShown();
            ShadowToast.reset();
            app.tap("goodsmanage_edit").type("goodsmanage_searchgoods_edit", "tea").tap("goodsmanage_searchgoods_search");
            failureShown();
            ShadowToast.reset();
            // Two backs leave the search screen and the catalogue before the cashier search is
            // opened.
            app.back().back().open(new Intent(app.app(), SearchGoods.class).putExtra("type", "SelectGoods"));
            app.type("searchgoods_edit", "tea").tap("searchgoods_search");
            failureShown();
            app.back();
        }
        for (String how : ways) {
            fail(how, "get_goods_type");
            // Opening the catalogue also asks for get_goods_type.
            app.tap("homepager_img5");
            failureShown();
            app.back();
        }
    }

    /** Taps row N of list ID at once, while requests may still be on their way. */
    private void pickNow(String id, int n) {
        AdapterView<?> list = (AdapterView<?>) app.find(id);
        // getChildAt(n) is the n-th shown child, so n must be a row on screen. Its position is
        // also passed as the id.
        list.performItemClick(list.getChildAt(n), n, n);
    }

    /** Lets a second pass on the app's clock without waiting for answers (a load-more goes out after 1 s). */
    private static void second() {
        // Runs main-looper tasks that come due within one second, which fires a delayed load-more,
        // but returns without waiting for the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsTakeOnlyThePagesOfWhatTheyShowNow() {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        Store.GoodsType cake = category("Cake", "0");
        for (int i = 1; i <= 25; i++) {
            goods(tea, "Tea " + i, "69000" + i, "1");
        }
        goods(cake, "Cheese cake", "69100", "18");
        // Tea's next page is on its way (the server holds it) when Cake is picked
        app.tap("homepager_img5").scroll("goodsmanage_xListView");
        // While the test holds the Store's monitor the server cannot answer. Tea's page-two
        // request goes out first, then Cake is picked; after release, settle() delivers both
        // answers, and Tea's late page must not be added to Cake's single row.
        synchronized (server.store()) {
            second();
            pickNow("goodsmanage_listtype", 1);
        }
        app.settle();
        assertEquals(1, rows("goodsmanage_xListView"));
        // Cake is picked while Tea's load-more waits; it then asks for Cake's first page again
        app.pick("goodsmanage_listtype", 0).scroll("goodsmanage_xListView");
        // The order is reversed here: Cake is picked first, then Tea's pending load-more fires.
        // Cake must still show only its one goods.
        synchronized (server.store()) {
            pickNow("goodsmanage_listtype", 1);
            second();
        }
        app.settle();
        assertEquals(1, rows("goodsmanage_xListView"));

        // a search's next page is on its way when another search starts
        for (int s = 0; s < 2; s++) {
            String[] ids = SEARCHES[s];
            openSearch(s);
            app.type(ids[0], "Tea").tap(ids[1]).scroll(ids[2]);
            // 25 Tea goods fill the first search page with 10 rows.
            assertEquals(10, rows(ids[2]));
            synchronized (server.store()) {
                second();
                ((EditText) app.find(ids[0])).setText("Cheese");
                app.find(ids[1]).performClick();
            }
            app.settle();
            // Only Cheese cake is shown; the late Tea page is dropped.
            assertEquals(1, rows(ids[2]));
            app.back();
        }
    }

    @Test
    public void cashierSearchRowsDropAnEarlierGoodsPicture() throws IOException {
        merchantAtHome();
        Store.GoodsType tea = category("Tea", "0");
        for (int i = 1; i <= 10; i++) {
            Store.Goods g = goods(tea, "Tea " + i, "69000" + i, "1");
            if (i == 1) picture(g);
        }
        openSearch(1);
        app.type("searchgoods_edit", "Tea").tap("searchgoods_search").waitFor(1);
        assertNotNull(picture("searchgoods_xListView", R.id.item_searchgoods_img));
        // scrolled down, Tea 1's row is reused for goods with no picture
        ListView list = (ListView) app.find("searchgoods_xListView");
        // Scrolling by one list height moves the pictured row out of view, so its view is reused
        // for goods without a picture.
        list.scrollListBy(list.getHeight());
        app.settle();
        // Every row now on screen must have no image left over.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertNull(((ImageView) list.getChildAt(i).findViewById(R.id.item_searchgoods_img)).getDrawable());
        }
    }

    @Test
    public void newGoodsKeepsItsPicturesWhenTheGalleryIsLeftOrTheScreenRebuilt() throws IOException {
        merchantAtHome();
        app.picture(png("red.png", 0xff0000).getPath()).picture(png("blue.png", 0x0000ff).getPath());
        app.tap("homepager_img1");
        pickPictures("newgoods_gridview", 0, 2);
        assertEquals(3, rows("newgoods_gridview"));
        // Cell 2 is the add cell after two pictures. Leaving the gallery by back must not clear
        // the form's pictures.
        app.pick("newgoods_gridview", 2).tap("item_popupwindows_Photo");
        assertEquals("ImageBucketChooseActivity", screen());
        app.back();
        assertEquals("NewGoods", screen());
        assertEquals(3, rows("newgoods_gridview"));
        // Rebuilding the activity must also keep the two pictures and the add cell.
        app.top().recreate();
        app.settle();
        assertEquals("NewGoods", screen());
        assertEquals(3, rows("newgoods_gridview"));
    }
}
