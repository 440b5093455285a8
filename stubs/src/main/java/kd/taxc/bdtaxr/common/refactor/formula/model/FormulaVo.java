// Stand-in for the base tax module's formula: the cell (report key) a fetch plug-in fills.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {

    private String formulaKey;

    public FormulaVo() {
    }

    public FormulaVo(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }
}
