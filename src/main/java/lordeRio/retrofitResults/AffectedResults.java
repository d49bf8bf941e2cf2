/*
 * Adds an affected count to BasicResult; it is null rather than zero when the response omits it.
 */
package lordeRio.retrofitResults;

public class AffectedResults extends BasicResult {


    private Integer affected;

    public Integer getAffected() {
        return affected;
    }

    public void setAffected(Integer affected) {
        this.affected = affected;
    }
}
