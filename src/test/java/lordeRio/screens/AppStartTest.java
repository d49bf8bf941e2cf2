package lordeRio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.orm.SugarRecord;

import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.testing.AppDriver;
import lordeRio.testing.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher loads the reference data into the Sugar tables, runs the make/model chain and
 * opens HomeScreen with the promoted adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startServer() throws Exception {
        ServerStandIn.start();
    }

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void freshInstallLoadsReferenceDataThenOpensHome() throws Exception {
        Intent home = AppDriver.loadReferenceData();

        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertTrue(SugarRecord.count(Region.class) > 1);
        assertTrue(SugarRecord.count(City.class) > 1);
        assertTrue(SugarRecord.count(Suburb.class) > 1);
        assertTrue(SugarRecord.count(Category.class) > 1);
        assertTrue(SugarRecord.count(MakeModelCategory.class) > 1);
    }
}
