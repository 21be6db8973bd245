/*
 * Turns invoice JSON into PDF bytes. generate flattens the head fields and each goods item into
 * text lines, and loadFont picks a font. writeLines then passes every line through printable and
 * wrap, so width is measured on the text that will actually be drawn, and it spreads the wrapped
 * lines over as many A4 pages as needed. MARGIN, FONT_SIZE and LEADING fix the geometry that both
 * wrapping and pagination rely on.
 */
package kd.imc.rim.file.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 按发票数据生成PDF版式文件(票面信息与商品明细)。
 * 中文需要可显示中文的TrueType字体，字体文件路径取配置rim_config.pdf_font；无此字体时不能显示的字符以?代替。
 */
public class PdfHandleService {

    /**
     * Points left on every side. A4 is about 595 by 842 points, which leaves a text area about 515
     * wide and 762 high.
     */
    private static final float MARGIN = 40;
    private static final float FONT_SIZE = 10;
    /**
     * Distance from baseline to baseline in points: 762 / 16 truncates to 47 lines per page.
     */
    private static final float LEADING = 16;

    /**
     * Pairs of label and JSON key, printed in this order as "label: value" even when the value is
     * empty.
     */
    private static final String[][] HEAD_FIELDS = {
            {"发票代码", "invoiceCode"}, {"发票号码", "invoiceNo"}, {"开票日期", "invoiceDate"}, {"校验码", "checkCode"},
            {"购买方名称", "buyerName"}, {"购买方税号", "buyerTaxNo"}, {"销售方名称", "salerName"}, {"销售方税号", "salerTaxNo"},
            {"金额", "invoiceAmount"}, {"税额", "totalTaxAmount"}, {"价税合计", "totalAmount"}, {"备注", "remark"}};

    /**
     * Pairs of label and key for each goods item. Unlike head fields, an item field whose value is
     * empty is left out of the line.
     */
    private static final String[][] ITEM_FIELDS = {
            {"名称", "goodsName"}, {"规格型号", "specModel"}, {"单位", "unit"}, {"数量", "num"}, {"单价", "unitPrice"},
            {"金额", "detailAmount"}, {"税率", "taxRate"}, {"税额", "taxAmount"}};

    /**
     * 生成发票的PDF文件内容
     */
    public byte[] generate(JSONObject invoice) {
        // The title comes first. The empty string after it becomes a blank line, because wrap
        // returns one empty line for empty input.
        List<String> lines = new ArrayList<>();
        lines.add(getTitle(invoice));
        lines.add("");
        for (String[] field : HEAD_FIELDS) {
            lines.add(field[0] + ": " + text(invoice, field[1]));
        }
        // With no items array, or an empty one, the goods heading and section are left out.
        JSONArray items = invoice.getJSONArray("items");
        if (items != null && !items.isEmpty()) {
            lines.add("");
            lines.add("商品明细");
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Item lines are numbered from 1, e.g. "1. 名称: 笔 数量: 2" when only name and
                // quantity are set.
                StringBuilder line = new StringBuilder().append(i + 1).append('.');
                for (String[] field : ITEM_FIELDS) {
                    String value = text(item, field[1]);
                    if (!value.isEmpty()) {
                        line.append(' ').append(field[0]).append(": ").append(value);
                    }
                }
                lines.add(line.toString());
            }
        }
        // Both resources close even on failure, and the bytes are taken before they close.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font = loadFont(document);
            writeLines(document, font, lines);
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            // An IOException from loading the font, drawing or saving surfaces as an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    private static String getTitle(JSONObject invoice) {
        // An unknown or missing invoiceType gives the generic title.
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
        return type == null ? "发票" : type.getName();
    }

    private static String text(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        // Runs of CR, LF and tab become one space, so each value stays on one drawn line. A null
        // JSON object or a missing key gives "".
        return value == null ? "" : value.toString().replaceAll("[\\r\\n\\t]+", " ");
    }

    private static PDFont loadFont(PDDocument document) throws IOException {
        String fontPath = RimConfigUtils.getConfig("pdf_font");
        // The configured path is trimmed and must name an existing regular file. Otherwise
        // standard Helvetica is used, which cannot encode Chinese, so those characters print as
        // "?".
        if (StringUtils.isNotBlank(fontPath) && new File(fontPath.trim()).isFile()) {
            return PDType0Font.load(document, new File(fontPath.trim()));
        }
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    private static void writeLines(PDDocument document, PDFont font, List<String> lines) throws IOException {
        PDRectangle size = PDRectangle.A4;
        float width = size.getWidth() - 2 * MARGIN;
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            // Wrapping happens before pagination, so a value split over several lines can continue
            // on the next page.
            wrapped.addAll(wrap(font, printable(font, line), width));
        }
        int linesPerPage = (int) ((size.getHeight() - 2 * MARGIN) / LEADING);
        // Pages take slices of linesPerPage lines each. Since the title line is always present, at
        // least one page is made.
        for (int start = 0; start < wrapped.size(); start += linesPerPage) {
            PDPage page = new PDPage(size);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(font, FONT_SIZE);
                content.setLeading(LEADING);
                // The first baseline sits MARGIN below the top edge at the left margin. Each
                // newLine moves down by LEADING.
                content.newLineAtOffset(MARGIN, size.getHeight() - MARGIN);
                for (String line : wrapped.subList(start, Math.min(start + linesPerPage, wrapped.size()))) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
        }
    }

    /**
     * 字体不能显示的字符以?代替
     */
    private static String printable(PDFont font, String line) {
        StringBuilder builder = new StringBuilder(line.length());
        // Works per code point, so a character outside the basic plane is checked and replaced as
        // a whole.
        line.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                // encode throws for a character the font has no glyph for. Only whether it throws
                // matters; the encoded bytes are discarded.
                font.encode(ch);
                builder.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                builder.append('?');
            }
        });
        return builder.toString();
    }

    private static List<String> wrap(PDFont font, String line, float width) throws IOException {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            current.append(line.charAt(i));
            // getStringWidth is in thousandths of the font size, so width in points is w / 1000 ×
            // 10. The line breaks just before the character that pushes it past the text width.
            // The length check keeps a lone over-wide character on its own line rather than
            // emitting an empty line.
            if (font.getStringWidth(current.toString()) / 1000 * FONT_SIZE > width && current.length() > 1) {
                current.setLength(current.length() - 1);
                result.add(current.toString());
                current.setLength(0);
                current.append(line.charAt(i));
            }
        }
        // The remainder is always added, so an empty input still yields one empty line.
        result.add(current.toString());
        return result;
    }
}
