/*
 * Robolectric tests that drive the baby diary screens against the test application's cloud. Each
 * cloud-backed test first calls babyWithCamera to sign a user in, buy the baby service, add a baby
 * and bind it to a camera uid. It then records captures for that uid, using the small JPEG from
 * jpeg(). The diary activity is built with the baby id and polled until its grid fills. Each later
 * screen is built from the intent that the screen before it started, because Robolectric records
 * started activities instead of launching them. Two tests need no account: one builds the
 * enlarged-photo screen from a hand-made BabyDiary, and one opens the detail with ids the diary
 * does not hold.
 */
package com.syvolin.babycam.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.BabyDiaryInfoActivity;
import com.syvolin.babycam.BabyDiaryInfoImageActivity;
import com.syvolin.babycam.BabyDiaryShareFragment;
import com.syvolin.babycam.BabyInfo;
import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A photo the baby camera captured shows in the baby's diary and opens in its detail; its share sheet, open when the
 * phone turns, closes and opens again. */
@RunWith(RobolectricTestRunner.class)
public class BabyDiaryActivityJobTest {

    @Test
    public void capturedPhotoShowsInTheDiary() throws Exception {
        // The uid passed here must match the one in recordCapture below; the binding is what lets
        // that capture reach this baby's diary.
        long babyId = babyWithCamera("diary@example.com", "BABYCAM0000000000098");
        // The capture is stamped with the current time, and its picture is the 64 by 36 JPEG whose
        // shape the detail screen is checked against further down.
        TestAntsApplication.cloud.baby().recordCapture("BABYCAM0000000000098", System.currentTimeMillis(), jpeg());

        BabyDiaryActivity activity = Robolectric.buildActivity(BabyDiaryActivity.class,
                new Intent().putExtra("baby_id", babyId)).setup().get();
        // The diary loads asynchronously, so this polls until the grid exists and its adapter
        // holds at least one item.
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.rvBabyDiary) != null
                && ((GridView) activity.findViewById(R.id.rvBabyDiary)).getAdapter().getCount() > 0);
        GridView grid = activity.findViewById(R.id.rvBabyDiary);
        // The adapter can hold items that are not content entries. Only a BabyDiary of the content
        // type counts, and the loop stops at the first one it finds.
        int entry = -1;
        for (int i = 0; i < grid.getAdapter().getCount() && entry < 0; i++) {
            if (grid.getAdapter().getItem(i) instanceof BabyDiary
                    && ((BabyDiary) grid.getAdapter().getItem(i)).getType() == BabyDiary.Companion.getBABY_DIARY_CONTENT()) {
                entry = i;
            }
        }
        // The click runs the grid's item click listener with no item view. The started intent is
        // only recorded, so the next line reads it back.
        grid.performItemClick(null, entry, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BabyDiaryInfoActivity.class.getName(), next.getComponent().getClassName());
        // Zero is the fallback when the extra is absent, so this also shows that the baby id was
        // carried over.
        assertEquals(babyId, next.getLongExtra("baby_id", 0));
        // The controller is kept rather than only its activity, because the turn further down is
        // applied through it.
        ActivityController<BabyDiaryInfoActivity> screen = Robolectric.buildActivity(BabyDiaryInfoActivity.class, next).setup();
        BabyDiaryInfoActivity info = screen.get();
        ImageView picture = info.findViewById(R.id.ivDiaryPic);
        ShareTestUsers.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        android.graphics.Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // A 64 by 36 source gives 64 × 36 = 2304 on both sides. The equation holds for any size
        // that keeps the 16:9 shape, so the shown bitmap may be scaled.
        assertEquals(shown.getWidth() * 36, shown.getHeight() * 64);
        assertEquals(View.VISIBLE, info.findViewById(R.id.ivDiaryDownload).getVisibility());

        // Tapping the picture starts the full-image activity, which is built from the intent the
        // detail screen recorded.
        picture.performClick();
        BabyDiaryInfoImageActivity whole = Robolectric.buildActivity(BabyDiaryInfoImageActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ImageView enlarged = whole.findViewById(R.id.tivDiaryPic);
        ShareTestUsers.waitFor(() -> enlarged.getDrawable() instanceof BitmapDrawable);
        // Only the width is compared. It shows that the enlarged view decoded the picture at the
        // same size as the detail.
        assertEquals(shown.getWidth(), ((BitmapDrawable) enlarged.getDrawable()).getBitmap().getWidth());

        // The phone turns with the share sheet open: the detail is made anew, and the sheet, which held the old
        // screen's diary, has closed; share opens it again once the diary shows.
        Screens.touch(info.findViewById(R.id.ivDiaryShare));
        // The leading plus adds the landscape qualifier to the current ones instead of replacing
        // them.
        RuntimeEnvironment.setQualifiers("+land");
        // The change is applied with a copy of the new configuration, and visible() brings the
        // screen back. The test relies on a new activity instance, which screen.get() returns on
        // the next line.
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())).visible();
        BabyDiaryInfoActivity turned = screen.get();
        assertTrue(turned.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BabyDiaryShareFragment));
        // The new instance loads its picture again, and share is only touched once that bitmap is
        // there.
        ShareTestUsers.waitFor(() -> ((ImageView) turned.findViewById(R.id.ivDiaryPic)).getDrawable() instanceof BitmapDrawable);
        Screens.touch(turned.findViewById(R.id.ivDiaryShare));
        assertTrue(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BabyDiaryShareFragment));
    }

    @Test
    public void scrollingDownLoadsTheDiariesPastTheFirstPage() throws Exception {
        // This test uses its own address and uid, so its 25 captures are the only ones bound to
        // this baby.
        long babyId = babyWithCamera("diarypages@example.com", "BABYCAM0000000000097");
        // Capture i is stamped i minutes before now. For example, i = 24 is 24 minutes old, so the
        // 25 entries have distinct times, newest first.
        for (int i = 0; i < 25; i++) {
            TestAntsApplication.cloud.baby().recordCapture("BABYCAM0000000000097", System.currentTimeMillis() - i * 60_000L, jpeg());
        }
        BabyDiaryActivity activity = Robolectric.buildActivity(BabyDiaryActivity.class,
                new Intent().putExtra("baby_id", babyId)).setup().get();
        GridView grid = activity.findViewById(R.id.rvBabyDiary);
        // a finger swipes the grid up until all 25 diaries are listed
        SignedIn.until(() -> {
            // One swipe goes down at 80 % of the grid's height, then six moves each 10 % higher,
            // then up at 20 %. On a grid 1000 px high the finger passes 800, 700, … 200.
            Screens.finger(grid, MotionEvent.ACTION_DOWN, grid.getWidth() / 2f, grid.getHeight() * 0.8f);
            for (int y = 1; y <= 6; y++) {
                Screens.finger(grid, MotionEvent.ACTION_MOVE, grid.getWidth() / 2f, grid.getHeight() * (0.8f - y * 0.1f));
            }
            Screens.finger(grid, MotionEvent.ACTION_UP, grid.getWidth() / 2f, grid.getHeight() * 0.2f);
            // Only content entries are counted. A duplicated page would push the count past 25 and
            // keep the condition false, the same as a page that never loaded.
            int diaries = 0;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (grid.getAdapter().getItem(i) instanceof BabyDiary
                        && ((BabyDiary) grid.getAdapter().getItem(i)).getType() == BabyDiary.Companion.getBABY_DIARY_CONTENT()) {
                    diaries++;
                }
            }
            return diaries == 25;
        });
    }

    /** A slow drag across the enlarged photo, a few pixels at a time, leaves it open; only a tap closes it. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void slowDragKeepsTheEnlargedPhotoOpen() {
        // Only the image URL is set. The diary goes in as the baby_diary_info extra, so no account
        // or cloud data is needed.
        BabyDiary diary = new BabyDiary();
        diary.setImageUrl("http://127.0.0.1:9/diary.jpg");
        BabyDiaryInfoImageActivity whole = Robolectric.buildActivity(BabyDiaryInfoImageActivity.class,
                new Intent().putExtra("baby_diary_info", diary)).setup().get();
        View picture = whole.findViewById(R.id.tivDiaryPic);
        // This waits for layout, so the touch coordinates land on a measured view.
        SignedIn.until(() -> picture.isShown() && picture.getWidth() > 0);
        // The finger goes down at 100 and moves to 105, 110, … 160 in 5 px steps, which is twelve
        // moves. It lifts at 160 after 60 px in all.
        Screens.finger(picture, MotionEvent.ACTION_DOWN, 100);
        for (int x = 105; x <= 160; x += 5) {
            Screens.finger(picture, MotionEvent.ACTION_MOVE, x);
        }
        Screens.finger(picture, MotionEvent.ACTION_UP, 160);
        // If the drag had been taken as a tap, the screen would be finishing.
        assertFalse(whole.isFinishing());
    }

    /** Opened as from a push for an entry the diary no longer holds, share does nothing. */
    @Test
    public void shareOfAMissingEntryDoesNothing() throws Exception {
        // The new user has no diary, so entry 7 cannot be found.
        ShareTestUsers.signUpAndSignIn("gone@example.com");
        // The intent carries diaryId and diaryTime rather than a baby id or a BabyDiary, the way a
        // push opens it.
        BabyDiaryInfoActivity info = Robolectric.buildActivity(BabyDiaryInfoActivity.class, new Intent()
                .putExtra("diaryId", 7L).putExtra("diaryTime", System.currentTimeMillis())).setup().get();
        Screens.touch(info.findViewById(R.id.ivDiaryShare));
        // The touch must not add a share sheet.
        assertTrue(info.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BabyDiaryShareFragment));
    }

    /** A signed-up user with the baby service, whose baby Ada is bound to the camera uid. */
    private static long babyWithCamera(String email, String uid) throws Exception {
        String userId = ShareTestUsers.signUpAndSignIn(email);
        // The service runs 30 days from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. That is
        // past the int limit of 2,147,483,647, which is why the first factor is the long 30L.
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        BabyInfo baby = new BabyInfo();
        baby.setNickName("Ada");
        BabyInfoManager babies = BabyInfoManager.Companion.instance(userId);
        // blockingGet waits for the add to finish and returns the new baby's id. This keeps the
        // helper synchronous for the binding that follows.
        long babyId = babies.addBaby(baby).blockingGet();
        // The binding is also awaited, so the captures recorded after this helper returns already
        // belong to this baby.
        babies.bindBabyIdToDevice(babyId, uid).blockingGet();
        return babyId;
    }

    private static byte[] jpeg() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black. The tests run on the JVM, so the desktop
        // ImageIO writer encodes it, and only its 64 by 36 size matters to the checks.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
