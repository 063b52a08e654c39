/*
 * Drives PrintBillService with one intent per ticket type, 0 to 5 plus an unknown 9, and checks
 * what the PrinterManager class logged, the toast and the broadcast. Each print call runs the
 * service synchronously, idles the main looper, and returns the PrinterManager log messages in
 * call order. assertPrinted checks that the page is set up first, that printPage comes last, and
 * that the drawn text matches by line suffix. assertReported checks the toast and the single
 * broadcast's ret. Broadcasts are not cleared between print calls, so a test that prints twice
 * checks them only after its first call.
 */
package com.example.loine.yd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Runs PrintBillService as Robolectric hosts it and reads what reached the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintBillServiceTest {
    /**
     * Receipt JSON whose %s takes the qrCode address: an empty string prints no image and a file
     * URI prints one. A discount of 0.005 and a subtotal of 43.995 exercise rounding to two
     * places, and the two payments of 20 and 24 add up to the total of 44.
     */
    private static final String RECEIPT = "{'stores_name':'Lakeside','address':'12 Harbour Road','phone':'0571',"
            + "'tables_name':'A-08','order_number':'N1','people_number':'3','card_num':'',"
            + "'dishes_list':[{'name':'Chicken','num':'1','unit_price':'38','price':'38','spec_requirement':'large','remarks':''},"
            + "{'name':'Rice','num':'3','unit_price':'2','price':'6','spec_requirement':'','remarks':'one without sesame'}],"
            + "'pay_way_list':[{'pay_name':'Cash','total':'20'},{'pay_name':'Card','total':'24'}],"
            + "'total':'44','give_price':'0','discount_price':'0.005','printSubtotal':'43.995',"
            + "'waiter':'Li','pay_waiter':'Wang','time':'2026-12-17 12:30','qrCode':'%s'}";

    /**
     * Gives each test a fresh directory, removed afterwards, for its QR image files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> print(int type, String content) {
        // Logs otherwise pile up across print calls in one test, so the returned lines would mix
        // two tickets.
        ShadowLog.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintBillService.class)
                .putExtra("type", type).putExtra("content", content);
        Robolectric.buildIntentService(PrintBillService.class, intent).create().handleIntent();
        // The toast and the broadcast are only seen once the tasks posted to the main looper have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        // Keeps only the printer's lines; a text line reads as "drawTextEx (x,y) size n: text",
        // which assertPrinted matches by its suffix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrinterManager")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Every broadcast sent in this test so far; print does not clear them.
     */
    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private void assertReported(String toast, int ret) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts().size());
        assertEquals("android.prnt.message", broadcasts().get(0).getAction());
        // Defaults to 1, so a broadcast that has no ret cannot pass for an expected 0 or -256.
        assertEquals(ret, broadcasts().get(0).getIntExtra("ret", 1));
    }

    private static void assertPrinted(List<String> lines, String setupPage, String... drawn) {
        assertEquals(setupPage, lines.get(0));
        assertEquals("printPage", lines.get(lines.size() - 1));
        for (String line : drawn) {
            // A suffix such as ": Rice" checks the text alone, while "(5,474) size 18: Cash：20"
            // also pins the position and the font size.
            assertTrue(line + " not in " + lines, lines.stream().anyMatch(l -> l.endsWith(line)));
        }
    }

    @Test
    public void queueTicket() {
        List<String> lines = print(0, "{'storename':'Noodle House','getnumTime':'11:02','phone':'138 0000',"
                + "'num':'A012','wait':'4','tip':'Keep this ticket\\nThank you','url':'http://q.example/12'}");
        // The tip's escaped \n reaches the service as a newline, and the two halves are asserted
        // as separate lines.
        assertPrinted(lines, "setupPage 384x-1", ": Noodle House", ": 取号时间：11:02", "size 60: A012",
                ": 您前面还有【4】桌客人在等候...", ": Keep this ticket", ": Thank you", ": http://q.example/12");
        assertReported("打印成功", 0);
    }

    @Test
    public void receipt() {
        // 660 + (2 dishes + 2 payments + 1 for "large" + 2 for the 18-character remark) × 25
        List<String> lines = print(1, String.format(RECEIPT, ""));
        assertPrinted(lines, "setupPage 384x835", ": Chicken", ": large", ": Rice", ": one without sesame",
                "(5,474) size 18: Cash：20", "(246,474) size 18: Card：24", ": 优惠：0.01元", ": 实收金额：44.00元");
        assertReported("打印成功", 0);
    }

    @Test
    public void rechargeTicket() {
        List<String> lines = print(2, "{'stores_name':'Lakeside','address':'12 Harbour Road','phone':'0571',"
                + "'recharge_time':'2026-12-17 09:00','pay_way':'Cash','pay_No':'P77','card_No':'C100',"
                + "'recharge_total':'100','give_price':'10.255','card_money':'230.5','pay_waiter':'Wang','qrCode':''}");
        // Amounts print with two decimals: 100 shows as 100.00, 10.255 as 10.26 and 230.5 as
        // 230.50.
        assertPrinted(lines, "setupPage 384x600", ": 支付流水号：P77", ": 会员卡号：C100", ": 充值金额：100.00元",
                ": 赠送金额：10.26元", ": 卡内余额：230.50元", ": 收银员：Wang");
        assertReported("打印成功", 0);
    }

    @Test
    public void dishMarkingTicket() {
        // 350 + (2 dishes + 1 for "spicy") × 25
        List<String> lines = print(3, "{'tables_name':'B-02','waiter':'Li','time':'12:40',"
                + "'dishes_list':[{'name':'Chicken','num':'1','spec_requirement':'spicy','remarks':''},"
                + "{'name':'Rice','num':'3','spec_requirement':'','remarks':''}]}");
        // The quantity is drawn at x 310 on each dish's row; the second row's y of 174 is 48 dots
        // below the first's 126.
        assertPrinted(lines, "setupPage 384x425", ": B-02", "(310,126) size 18: 1", ": Chicken", ": spicy",
                "(310,174) size 18: 3", ": Rice", ": Li", ": 12:40");
        assertReported("打印成功", 0);
    }

    @Test
    public void reconciliationReport() {
        StringBuilder json = new StringBuilder("{'stores_name':'Lakeside','starTime':'08:00','endTime':'22:00',"
                + "'receivables':[{'name':'Cash','num':'3','total':'120'},{'name':'Card','num':'2','total':'80'}],"
                + "'unReceivables':[{'name':'Cash','num':'1','total':'12'}],"
                + "'customPayLog':[{'pay_way_name':'Voucher','count':'2','total':'30'}],"
                + "'receivables_num':'5','receivables_total':'200','unReceivables_num':'1','unReceivables_total':'12',"
                + "'customPayLog_count':'2','customPayLog_total':'30','cardSwitch':'1','recharge':'500','gift':'50'");
        for (String key : new String[] {"give_price", "total", "card_discount_price", "discount_price", "reality",
                "number", "frequency", "avg", "frequencyAvg", "cancel_total", "cancel_number"}) {
            // Each eat_ and besides_ key holds its own name with E or B in front, so eat_total
            // holds "Etotal" and a printed value shows which key fed it.
            json.append(",'eat_").append(key).append("':'E").append(key).append("','besides_").append(key)
                    .append("':'B").append(key).append("'");
        }
        // The overall totals get one-letter values, so "实收总计：R" shows that the reality key feeds
        // that line.
        json.append(",'total':'T','give_price':'G','discount_price':'D','card_discount_price':'C','reality':'R',"
                + "'cancel_total':'X','wapOrderLog_total':'66','wapOrderLog_count':'4'}");
        // 1700 + (2 + 1 + 1 rows) × 30
        List<String> lines = print(4, json.toString());
        assertPrinted(lines, "setupPage 384x1820", ": 开始时间：08:00", ": Card", ": 200", ": 12",
                ": 消费金额：Etotal", ": 桌均消费：BfrequencyAvg", ": 实收总计：R", ": 充值金额：500",
                ": 收款笔数：4", ": Voucher", ": 30");
        assertReported("打印成功", 0);

        // the switch sent as a number turns the recharge section on as well
        lines = print(4, json.toString().replace("'cardSwitch':'1'", "'cardSwitch':1"));
        // Gives the same 1820-dot page as when the switch is sent as a string.
        assertPrinted(lines, "setupPage 384x1820", ": 充值汇总", ": 充值金额：500");
    }

    @Test
    public void consumptionTicketWithAndWithoutCard() {
        String json = "{'stores_name':'Lakeside','address':'12 Harbour Road','phone':'0571','pay_number':'P9',"
                + "'pay_time':'12:50','card_No':'%s','pay_total':'38.125','ding_remark':'','car_balance':'61.8',"
                + "'pay_way_name':'Cash','pay_waiter':'Wang','qrCode':''}";
        List<String> lines = print(5, String.format(json, "C100"));
        // With a card number, the card and the balance are printed and the pay way is left out;
        // 38.125 shows as 38.13.
        assertPrinted(lines, "setupPage 384x500", ": 支付流水号：P9", ": 会员卡号：C100", ": 本次消费：38.13元",
                ": 卡内余额：61.80元", ": Wang");
        assertTrue(lines.stream().noneMatch(l -> l.contains("支付方式")));
        assertReported("打印成功", 0);

        // With an empty card number, the pay way appears instead and the balance line is dropped,
        // on the same 500-dot page.
        lines = print(5, String.format(json, ""));
        assertPrinted(lines, "setupPage 384x500", ": 支付方式：Cash", ": 本次消费：38.13元");
        assertTrue(lines.stream().noneMatch(l -> l.contains("卡内余额")));
    }

    @Test
    public void receiptWithQrImage() throws Exception {
        File png = folder.newFile("qr.png");
        // A black 60×60 PNG that is drawn as 180×180, the size of the blank bitmap ImageUtil
        // returns, so both runs below expect the same layout.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> lines = print(1, String.format(RECEIPT, png.toURI()));
        // The image adds 280 dots to the page, taking it from 835 to 1115; it sits at y 565, and
        // the time is drawn at 745, just below its 180 rows.
        assertPrinted(lines, "setupPage 384x1115", "drawBitmap (90,565) 180x180", "(85,745) size 20: 2026-12-17 12:30");
        assertReported("打印成功", 0);

        // an address that cannot be read leaves the QR block blank and the receipt still prints
        lines = print(1, String.format(RECEIPT, new File(folder.getRoot(), "missing.png").toURI()));
        assertPrinted(lines, "setupPage 384x1115", "drawBitmap (90,565) 180x180", "(85,745) size 20: 2026-12-17 12:30");
    }

    @Test
    public void unknownTypePrintsNothing() {
        List<String> lines = print(9, "{}");
        assertTrue(lines.isEmpty());
        // Type 9 matches no ticket, so not even setupPage is logged, and the report carries ret
        // -256.
        assertReported("打印机未知错误", -256);
    }

    @Test
    public void malformedContentShowsNothing() {
        // a missing key, then a receipt whose total is not a number
        for (List<String> lines : List.of(print(2, "{'qrCode':'','stores_name':'Lakeside'}"),
                print(1, String.format(RECEIPT, "").replace("'total':'44'", "'total':''")))) {
            assertTrue(lines.stream().noneMatch(l -> l.equals("printPage")));
        }
        // Neither failing call reports anything: there is no toast and no broadcast from either.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void manifestRegistersTheService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintBillService.class);
        // Resolving through the package manager succeeds only if the app manifest that Robolectric
        // loads declares the service.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertNotNull(info);
        assertEquals(PrintBillService.class.getName(), info.serviceInfo.name);
    }
}
