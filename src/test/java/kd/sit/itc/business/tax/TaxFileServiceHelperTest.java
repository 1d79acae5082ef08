/*
 * Exercises the static helpers of TaxFileServiceHelper against a fresh database and forms built in
 * memory. It covers default values, the tax file status from its end date, the escrow-staff flag,
 * abandonment checks and bulk field updates over files and related records. It also covers opening
 * a file in its region's multi-view form, page lookups, filling fields on save and submit,
 * employment syncing and permission checks. Setup sets user 1001, which the creator, modifier and
 * permission asserts expect. Multi-view schemes and permissions come from system properties that
 * the tests set.
 */
package kd.sit.itc.business.tax;

import static kd.sit.itc.business.tax.TaxFileServiceHelper.*;
import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import static kd.sit.itc.business.TestData.save;
import kd.sit.itc.business.TestData;

public class TaxFileServiceHelperTest {
    /**
     * A java.sql.Date at yesterday's date, a bsled already past.
     */
    private static final Date YESTERDAY = java.sql.Date.valueOf(LocalDate.now().minusDays(1));
    private RequestContext ctx;

    @Before
    public void setUp() {
        ctx = TestData.freshDatabase();
    }

    /**
     * Re-reads the stored record so the asserts see what the helper wrote, not the caller's copy.
     */
    private static DynamicObject load(String entity, DynamicObject obj) {
        return new HRBaseServiceHelper(entity).queryOne(obj.getLong("id"));
    }

    /**
     * Builds show parameters; the page id is set only when one is given.
     */
    private static FormShowParameter param(String formId, String pageId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        if (pageId != null) {
            p.setPageId(pageId);
        }
        return p;
    }

    private static FormView view(String formId, Map<String, Object> params) {
        return new FormView(param(formId, null, params));
    }

    @Test
    public void setDyobjDefValFillsHeaderFieldsOnly() {
        DynamicObject src = new HRBaseServiceHelper("itc_taxsrcdata").generateEmptyDynamicObject();
        src.set("datastatus", "E");
        src.set("description", "x");
        src.getDynamicObjectCollection("entryentity").addNew().set("datadirect", "1");
        long before = System.currentTimeMillis();
        // Resets the header: datastatus goes back to A and description is cleared. Creator and
        // modifier become the current user and both times become now, while entry rows keep their
        // values.
        setDyobjDefVal(src, "itc_taxsrcdata");
        assertEquals("A", src.getString("datastatus"));
        assertNull(src.get("description"));
        assertEquals(1001L, src.getLong("creator_id"));
        assertEquals(1001L, src.getLong("modifier_id"));
        assertTrue(src.getDate("createtime").getTime() >= before && src.getDate("modifytime").getTime() >= before);
        assertEquals("1", src.getDynamicObjectCollection("entryentity").get(0).getString("datadirect"));
    }

    @Test
    public void setTaxFileStatusOnViewAndObject() {
        FormView v = view("itc_taxfile", Map.of());
        // On a view, a past date sets the model's status to D, while today leaves a set C alone.
        setTaxFileStatus(YESTERDAY, v);
        assertEquals("D", v.getModel().getDataEntity().getString("status"));
        v.getModel().setValue("status", "C");
        setTaxFileStatus(new Date(), v);
        assertEquals("C", v.getModel().getDataEntity().getString("status"));

        DynamicObject file = new HRBaseServiceHelper("itc_taxfile").generateEmptyDynamicObject();
        file.set("status", "C");
        // On an object the bsled field decides: no bsled leaves C, today gives A and yesterday
        // gives D.
        setTaxFileStatus(file);
        assertEquals("C", file.getString("status"));
        file.set("bsled", new Date());
        setTaxFileStatus(file);
        assertEquals("A", file.getString("status"));
        file.set("bsled", YESTERDAY);
        setTaxFileStatus(file);
        assertEquals("D", file.getString("status"));
    }

    @Test
    public void setIsEscrowStaffComparesOrgs() {
        FormView v = view("itc_taxfile", Map.of());
        IDataModel m = v.getModel();
        // An empty first org or two different orgs set the flag and enable the field; equal orgs
        // clear the flag and disable the field.
        setIsEscrowStaff(m, "", "100", v);
        assertTrue(m.getDataEntity().getBoolean("isescrowstaff") && v.getEnable("isescrowstaff"));
        setIsEscrowStaff(m, "100", "100", v);
        assertFalse(m.getDataEntity().getBoolean("isescrowstaff") || v.getEnable("isescrowstaff"));
        setIsEscrowStaff(m, "100", "200", v);
        assertTrue(m.getDataEntity().getBoolean("isescrowstaff") && v.getEnable("isescrowstaff"));
    }

    @Test
    public void validateIsAbandonOnlyForStatusE() {
        // Only status E counts as abandoned, for tax files and for position-org relations alike.
        assertTrue(validateIsAbandonByTaxFile(save("itc_taxfile", "status", "E").getLong("id")));
        assertFalse(validateIsAbandonByTaxFile(save("itc_taxfile", "status", "D").getLong("id")));
        assertTrue(validateIsAbandonByEmpPosOrgRel(save("hsas_empposorgrel", "status", "E").getLong("id")));
        assertFalse(validateIsAbandonByEmpPosOrgRel(save("hsas_empposorgrel", "status", "A").getLong("id")));
    }

    @Test
    public void operationSetsFieldOnFilesAndRelatedRecords() {
        // f3 and its tax person are controls that must stay A.
        DynamicObject f1 = save("itc_taxfile"), f2 = save("itc_taxfile"), f3 = save("itc_taxfile");
        List<DynamicObject> changed = Arrays.asList(f1, f2, save("itc_taxperson", "taxfile", f1), save("itc_bankcard", "taxfile", f1),
                save("itc_bankcard", "taxfile", f1), save("itc_specialinfo", "taxfile", f2));
        DynamicObject other = save("itc_taxperson", "taxfile", f3);
        // The args carry f1 and f2, and the map holds their ids and their related records' ids per
        // entity; args with no objects give an empty map.
        Map<String, List<String>> ids = getTaxFileMultiEntityPkIds(
                new EndOperationTransactionArgs(new DynamicObject[]{f1, f2}));
        // Sets status to E on every listed record.
        personListOperation(ids, "status", "E");
        for (DynamicObject obj : changed) {
            assertEquals("E", load(obj.getDataEntityType().getName(), obj).getString("status"));
        }
        assertEquals("A", load("itc_taxfile", f3).getString("status"));
        assertEquals("A", load("itc_taxperson", other).getString("status"));
        assertTrue(getTaxFileMultiEntityPkIds(new EndOperationTransactionArgs(new DynamicObject[0])).isEmpty());
    }

    @Test
    public void openTaxBaseOpensMultiViewOrShowsError() {
        DynamicObject region = save("bd_country", "name", "CN"), noScheme = save("bd_country", "name", "HK");
        // The property for a region's id holds the scheme's config id and form id, comma
        // separated; the second region gets none.
        System.setProperty("sitbs.multiview." + region.getLong("id"), "2001,itc_taxfilemv");
        DynamicObject file = save("itc_taxfile", "taxregion", region, "status", "C");
        DynamicObject person = save("itc_taxperson", "taxfile", file, "name", "张三");
        FormView v = view("itc_taxfile", Map.of());
        String pk = file.getString("id");
        assembleTaxFileDataAndOpenFormView(pk, v);
        // The opened view is found under the global session id followed by the file's id.
        FormShowParameter p = v.getView(RequestContext.get().getGlobalSessionId() + pk).getFormShowParameter();
        assertEquals("itc_taxfilemv", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The caption joins a fixed title with the tax person's name.
        assertEquals("个税业务档案 - 张三", p.getCaption());
        // cfgid comes back as a Long parsed from the property.
        assertEquals(2001L, p.getCustomParam("cfgid"));
        assertEquals(pk, p.getCustomParam("taxfileid"));
        assertEquals("C", p.getCustomParam("status"));
        // relateFileIds maps each related entity to its record's id as a string.
        assertEquals(person.getString("id"), ((Map<?, ?>) p.getCustomParam("relateFileIds")).get("itc_taxperson"));

        DynamicObject alone = save("itc_taxfile", "taxregion", region);
        DynamicObject elsewhere = save("itc_taxfile", "taxregion", noScheme);
        save("itc_taxperson", "taxfile", elsewhere, "name", "李四");
        // An id with no file and a file with no tax person both give the missing-data notice, and
        // a region without a scheme gives the no-scheme notice, in that order.
        for (String id : new String[]{"-1", alone.getString("id"), elsewhere.getString("id")}) {
            assembleTaxFileDataAndOpenFormView(id, v);
        }
        String missing = "您要读取的数据在系统中不存在，可能已经被删除，请刷新列表";
        assertEquals(Arrays.asList(missing, missing, "没有可用的多视图方案，请检查多视图配置"), v.getNotifications());
    }

    @Test
    public void multiViewPagesAndRelatedRecords() {
        FormView v = view("itc_taxfilemv", Map.of());
        // Page ids are kept in the page cache under pageids, as a map from entity to page id.
        new HRPageCache(v).put("pageids", Map.of("itc_bankcard", "tfsh-p1"));
        assertEquals("tfsh-p1", getPageId(v, "itc_bankcard"));

        DynamicObject card = save("itc_bankcard", "status", "B");
        // Related records are looked up by the id that relateFileIds gives for the entity; an
        // entity without an entry gives null.
        v.getFormShowParameter().setCustomParams(Map.of("relateFileIds", Map.of("itc_bankcard", card.getString("id"))));
        assertEquals("B", getRealteDyObj(v, "itc_bankcard").getString("status"));
        assertNull(getRealteDyObj(v, "itc_investor"));

        // Of the shown children, only the itc_taxfilemvtab page counts as loaded; a bank card page
        // and an unknown page id do not.
        v.showForm(param("itc_bankcard", "tfsh-c1", Map.of()));
        v.showForm(param("itc_taxfilemvtab", "tfsh-c2", Map.of()));
        assertFalse(isChildPageLoaded(v, "tfsh-c1"));
        assertTrue(isChildPageLoaded(v, "tfsh-c2"));
        assertFalse(isChildPageLoaded(v, "tfsh-c3"));
    }

    @Test
    public void setOtherFieldFillsEmploymentAndCreatesTaxPersonOnce() {
        DynamicObject info = save("hsas_personalinfo", "gender", "1", "phone", "138", "peremail", "a@b.c");
        DynamicObject org = save("hbss_adminorg", "name", "HR"), pos = save("hbss_position", "name", "Dev");
        DynamicObject epi = save("hsas_empposinfo", "adminorg", org, "position", pos);
        DynamicObject person = save("hsas_person", "empnumber", "E01", "name", "李四", "personalinfo", info,
                "empposinfo", epi, "empposinfoent", epi, "credentialsnumber", "110");
        DynamicObject file = save("itc_taxfile", "person", person, "status", "C", "bsled", YESTERDAY);
        // Saving fills department and position from the person's position info. It also creates a
        // tax person from the person and personal info, with status A, linked to the file and
        // created by the current user. The past bsled does not change the status on save.
        setOtherField(file, "save");
        assertEquals(org.getLong("id"), file.getLong("department.id"));
        assertEquals(pos.getLong("id"), file.getLong("position.id"));
        assertEquals("C", file.getString("status"));
        DynamicObject tp = new HRBaseServiceHelper("itc_taxperson").queryOne(file.getLong("taxperson.id"));
        assertEquals(Arrays.asList("E01", "李四", "110", "1", "a@b.c", "A", file.getLong("id"), 1001L),
                Arrays.asList(tp.getString("number"), tp.getString("name"), tp.getString("taxpayernum"), tp.getString("gender"),
                        tp.getString("email"), tp.getString("status"), tp.getLong("taxfile.id"), tp.getLong("creator_id")));

        // Submit turns the past-end file to D and, because a tax person is already linked, adds no
        // second one.
        setOtherField(file, "submit");
        assertEquals("D", file.getString("status"));
        assertEquals(1, new HRBaseServiceHelper("itc_taxperson").query("id",
                new QFilter[]{new QFilter("taxfile", "=", file.getString("id"))}).length);
    }

    @Test
    public void syncEmploymentExistenceAndPermission() {
        DynamicObject emp = save("itc_employment"), emp2 = save("itc_employment"), file = save("itc_taxfile");
        // The file to update comes from the view's taxfileid parameter.
        FormView v = view("itc_employment", Map.of("taxfileid", file.getString("id")));
        // An empty id leaves employment_id at 0.
        syncEmploymentToTaxFile(v, "");
        assertEquals(0L, load("itc_taxfile", file).getLong("employment_id"));
        syncEmploymentToTaxFile(v, emp.getString("id"));
        // A second sync does not replace an employment that is already set.
        syncEmploymentToTaxFile(v, emp2.getString("id"));
        assertEquals(emp.getLong("id"), load("itc_taxfile", file).getLong("employment_id"));

        assertTrue(validateTaxFileIsExist(file.getString("id")));
        assertFalse(validateTaxFileIsExist("-1"));

        // Grants are read from the property for the user's id, as app/entity/permission entries
        // separated by commas.
        System.setProperty("itc.perm.1001", "itc/itc_taxfile/view, itc/itc_bankcard/edit");
        assertTrue(checkPermission("view", "itc_taxfile", "itc"));
        assertFalse(checkPermission("edit", "itc_taxfile", "itc"));
        // User 1002 has no property, so nothing is granted.
        ctx.setUserId(1002L);
        assertFalse(checkPermission("view", "itc_taxfile", "itc"));
    }
}
