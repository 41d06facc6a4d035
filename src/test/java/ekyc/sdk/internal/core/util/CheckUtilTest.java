/*
 * Plain JUnit tests of CheckUtil's card number checks on OCR JSON built by ocr(), of its
 * confidence threshold, and of the JSON made by CustomerInformation.toStringJson. Each card case
 * changes a single field of an otherwise valid reading, so one named check fails. Where the test
 * asserts it, isNumberCardValid fails along with that check.
 */
package ekyc.sdk.internal.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.model.ExtraInfoObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CheckUtilTest {

    /**
     * Builds a minimal successful OCR answer with a fixed valid date. The values are inserted
     * without escaping, so they must not contain quotes.
     */
    private static String ocr(String id, String gender, String birthDay, String issueDate) {
        return "{\"message\":\"IDG-00000000\",\"object\":{\"id\":\"" + id + "\",\"gender\":\"" + gender
                + "\",\"birth_day\":\"" + birthDay + "\",\"issue_date\":\"" + issueDate
                + "\",\"valid_date\":\"12/03/2035\"}}";
    }

    @Test
    public void cardNumberRules() {
        // 079: Ho Chi Minh City; 0: a man born in the 1900s; 95: born in 1995.
        assertTrue(CheckUtil.isNumberCardValid(ocr("079095012345", "Nam", "12/03/1995", "10/05/2021")));

        String unknownProvince = ocr("099095012345", "Nam", "12/03/1995", "10/05/2021");
        assertFalse(CheckUtil.checkProvinceCode(unknownProvince));
        assertFalse(CheckUtil.isNumberCardValid(unknownProvince));

        // The fourth digit is 1 instead of 0. Only the gender check fails, the year 95 still
        // matches 1995, and the same number passes for a woman.
        String womanDigitOnAMan = ocr("079195012345", "Nam", "12/03/1995", "10/05/2021");
        assertFalse(CheckUtil.checkGenderCode(womanDigitOnAMan));
        assertTrue(CheckUtil.checkBirthYear(womanDigitOnAMan));
        assertTrue(CheckUtil.checkGenderCode(ocr("079195012345", "Nữ", "12/03/1995", "10/05/2021")));

        // Ten digits instead of twelve fail the length check and the whole card check.
        String tenDigits = ocr("0790950123", "Nam", "12/03/1995", "10/05/2021");
        assertFalse(CheckUtil.checkIdLength(tenDigits));
        assertFalse(CheckUtil.isNumberCardValid(tenDigits));

        // An issue date in 1990, five years before the 1995 birth date, fails the issue date
        // check.
        String issuedBeforeBirth = ocr("079095012345", "Nam", "12/03/1995", "10/05/1990");
        assertFalse(CheckUtil.checkIssueDate(issuedBeforeBirth));
        assertFalse(CheckUtil.isNumberCardValid(issuedBeforeBirth));
    }

    @Test
    public void aConfidenceUnderTheThresholdMakesTheReadingInvalid() {
        // The list parsed from a JSON array accepts add, so extra values can be appended. A fourth
        // value of 0.9 keeps the list valid, and one value below MIN_PROB makes it invalid.
        List<Float> probs = CheckUtil.toProbList("[0.99, 0.97, 0.95]");
        probs.add(0.9f);
        assertTrue(CheckUtil.isProbsValid(probs));
        probs.add(CheckUtil.MIN_PROB - 0.01f);
        assertFalse(CheckUtil.isProbsValid(probs));
    }

    @Test
    public void customerRecordLeavesAnEmptyRearHashOutAndMarksMissingFieldsNull() throws Exception {
        CustomerInformation customer = new CustomerInformation();
        customer.setCard_id("079095012345");
        ExtraInfoObject extra = new ExtraInfoObject();
        extra.setHash_front("front-hash");
        extra.setHash_rear("");
        customer.setExtra_info(extra);

        JSONObject json = new JSONObject(customer.toStringJson());

        assertEquals("079095012345", json.getString("card_id"));
        // A field never set comes out as an explicit JSON null rather than being left out.
        assertTrue(json.isNull("fullname"));
        JSONObject extraJson = json.getJSONObject("extra_info");
        assertEquals("front-hash", extraJson.getString("hash_front"));
        // An empty rear hash is left out entirely, while the unset portrait hash is written as
        // null.
        assertFalse(extraJson.has("hash_rear"));
        assertTrue(extraJson.isNull("hash_portrait"));
        // The date field is filled in even though the test never sets it.
        assertFalse(extraJson.getString("date").isEmpty());
    }
}
