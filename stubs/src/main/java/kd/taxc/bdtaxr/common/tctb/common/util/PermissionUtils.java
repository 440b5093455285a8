// Stand-in for the base tax module's permission lookup: the orgs held for the current user in perm_userorg, or all orgs when none are held.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return permOrgs(RequestContext.get().getCurrUserId());
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItemId) {
        return permOrgs(RequestContext.get().getCurrUserId());
    }

    /** The orgs of the given user (the base module's own helpers pass the user they were given). */
    public static HasPermOrgResult getAllPermOrgs(long userId) {
        return permOrgs(userId);
    }

    private static HasPermOrgResult permOrgs(long userId) {
        List<Long> held = InMemoryStore.rows("perm_userorg").stream().filter(row -> row.getLong("user") == userId)
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
        if (held.isEmpty()) {
            return new HasPermOrgResult(true, InMemoryStore.rows("bos_org").stream()
                    .map(row -> row.getLong("id")).collect(Collectors.toList()));
        }
        return new HasPermOrgResult(false, held);
    }
}
