/*
 * Turns one spreadsheet cell into trimmed text for invoice import, reading formula cells by their
 * cached result.
 */
package kd.imc.rim.common.helper;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Excel 导入发票：单元格取值
 */
public class ExcelInvoiceUploadHelper {

    /**
     * 单元格的文本（去首尾空白）：数字不带多余的小数位和科学计数法（12345678.0 为 "12345678"），公式取其结果，
     * 没有单元格或空单元格为 ""
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        // Uses the cached result type, so no formula is evaluated; a formula yielding text is read
        // as text.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Through BigDecimal, 12345678.0 becomes "12345678" and 1.50 becomes "1.5", never
                // "1.2345678E7".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // Blank and error cells, and formulas with such results, give "".
            default:
                return "";
        }
    }
}
