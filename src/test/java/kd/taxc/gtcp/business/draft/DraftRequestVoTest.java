/*
 * Checks that DraftRequestVo wraps both a declaration DraftRequest and an accrual AccrualRequest
 * behind the same getters: request type nssb or sjjt, template type and id, period start, taxation
 * system and the income-tax flag. The tests expect the USA_CIT template for system 2 with the
 * USA_CIT type and AREA, and for the second USA CIT type with any area. The other combinations
 * tried get Overseas_CIT.
 */
package kd.taxc.gtcp.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.gtcp.common.dto.DraftRequestVo;

import org.junit.jupiter.api.Test;

class DraftRequestVoTest {

    static final Long USA_CIT = 1641488655174373376L;
    static final Long AREA = 1616686278185582592L;

    /**
     * Builds a declaration request of category hwqysds whose period starts at the epoch; only the
     * system, tax type and area vary between calls.
     */
    static DraftRequestVo draft(Long sys, Long taxType, Long area) {
        DraftRequest request = new DraftRequest();
        request.setCategory("hwqysds");
        request.setTaxationsys(sys);
        request.setTaxcatetory(taxType);
        request.setTaxareagroup(area);
        request.setStartDate(new Date(0L));
        return new DraftRequestVo(request);
    }

    @Test
    void draftAndAccrualRequestsAsOne() {
        DraftRequestVo draft = draft(2L, USA_CIT, AREA);
        assertEquals("nssb", draft.getRequestType());
        assertEquals("USA_CIT", draft.getTemplateType());
        assertEquals("1686895520800370688", draft.getTemplateId());
        assertEquals(new Date(0L), draft.getSkssqq());
        assertTrue(draft.isSds());
        // isSds also holds for USA_CIT under system 3, even though the template there is
        // Overseas_CIT.
        assertTrue(draft(3L, USA_CIT, AREA).isSds());

        AccrualRequest request = new AccrualRequest();
        request.setCategory("hwzzs");
        request.setTaxsystem(2L);
        DraftRequestVo accrual = new DraftRequestVo(request);
        assertEquals("sjjt", accrual.getRequestType());
        assertEquals(2L, accrual.getTaxationsys());
        assertEquals("1657311429247904768", accrual.getTemplateId());
        assertFalse(accrual.isSds());
    }

    @Test
    void usaCitOnlyForTheUsaSystemWithTheListedTypeAndArea() {
        assertEquals("Overseas_CIT", draft(3L, USA_CIT, AREA).getTemplateType());
        assertEquals("Overseas_CIT", draft(2L, USA_CIT, 31L).getTemplateType());
        assertEquals("Overseas_CIT", draft(2L, 11L, AREA).getTemplateType());
        // The second USA CIT type goes with any area.
        assertEquals("USA_CIT", draft(2L, 1641489096238994432L, 31L).getTemplateType());
        assertEquals("1657982743440669696", draft(3L, USA_CIT, AREA).getTemplateId());
    }
}
