/*
 * Builds user rights from a seven-byte configuration and checks that each right is looked up per
 * user and per camera, and that the same bytes read with a first argument of 3 instead of 2 count
 * as invalid.
 */
package com.ralretix.itrace.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HYUserConfigTest {
	@Test
	public void rightsArePerUserAndCameraAndShortFilesAreInvalid() {
		byte[] file = {2, 7, 0x11, 0x02, 9, 0x01, 0x01};
		HYUserRights rights = new HYUserConfig(2, file).getUserRights();
		assertTrue(rights.userHasCameraRight(7, 0, 0x10));
		assertFalse(rights.userHasCameraRight(7, 1, 0x10));
		assertTrue(rights.userHasCameraRight(9, 1, 0x01));
		assertFalse(rights.userHasCameraRight(8, 0, 0x01));
		assertFalse(rights.userHasCameraRight(7, 2, 0xFF));
		assertFalse(new HYUserConfig(3, file).getIsValid());
	}
}
