package com.brarira.zarith.client;

import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.GroupVehicle;
import com.brarira.zarith.network.ZarithNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Client half of the vehicle controls: defines the shift keys, forwards the driver's vehicle
 * keys to the server, and shows a dashboard on the overlay while driving.
 */
public final class VehicleControls {
	public static final KeyMapping SHIFT_UP = new KeyMapping(
			"key.zarith.shift_up",
			82,
			KeyMapping.Category.MOVEMENT);

	public static final KeyMapping SHIFT_DOWN = new KeyMapping(
			"key.zarith.shift_down",
			86,
			KeyMapping.Category.MOVEMENT);

	/** The last packed key state sent to the server; input is resent only on change. */
	private static int sent = Integer.MIN_VALUE;
	private static int sentGroup = -1;

	/** Ticks spent seated as driver, to time the dashboard. */
	private static int seatedTicks;

	/** Ticks seated before the dashboard starts showing. */
	private static final int DASHBOARD_AFTER = 60;

	/** The dashboard is refreshed every this many ticks. */
	private static final int DASHBOARD_EVERY = 2;

	private VehicleControls() {
	}

	static void tick(Minecraft mc) {
		LocalPlayer player = mc.player;

		// Drain the shift clicks every tick, so presses made while not driving are not kept for later.
		int shifts = 0;
		while (SHIFT_UP.consumeClick()) { shifts++; }
		while (SHIFT_DOWN.consumeClick()) { shifts--; }

		if (player == null
				|| !(player.getVehicle() instanceof BlockGroupEntity group)
				|| group.vehicle() == null
				|| group.getFirstPassenger() != player) {
			sent = Integer.MIN_VALUE;
			seatedTicks = 0;
			return;
		}

		int accelerate = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
		int right = (mc.options.keyRight.isDown() ? 1 : 0) - (mc.options.keyLeft.isDown() ? 1 : 0);
		boolean handBrake = mc.options.keyJump.isDown();
		int lift = (handBrake ? 1 : 0) - (SHIFT_DOWN.isDown() ? 1 : 0);
		// Packs the key state so a change can be detected with one comparison.
		int keys = (accelerate + 1) | ((right + 1) << 2) | (handBrake ? 16 : 0) | ((lift + 1) << 5);

		if (keys != sent || shifts != 0 || group.getId() != sentGroup) {
			ZarithNetwork.sendVehicleInput(group, accelerate, right, handBrake, lift, shifts);
			sent = keys;
			sentGroup = group.getId();
		}

		if (++seatedTicks >= DASHBOARD_AFTER && seatedTicks % DASHBOARD_EVERY == 0) {
			mc.gui.hud.setOverlayMessage(dashboard(group.vehicle()), false);
		}
	}

	private static Component dashboard(GroupVehicle vehicle) {
		if (vehicle.helicopter != null) {
			return Component.translatable("hud.zarith.helicopter",
					Math.round(Math.abs(vehicle.speed()) * 3.6F),
					vehicle.gear(),
					Math.round(vehicle.rpm()));
		}
		if (vehicle.plane != null) {
			return Component.translatable("hud.zarith.plane",
					Math.round(Math.abs(vehicle.speed()) * 3.6F),
					Math.round(vehicle.rpm()),
					vehicle.gear());
		}
		if (vehicle.rocket != null) {
			return Component.translatable("hud.zarith.rocket",
					Math.round(Math.abs(vehicle.speed()) * 3.6F),
					Math.round(vehicle.rpm()),
					vehicle.gear());
		}
		if (vehicle.hover != null) {
			return Component.translatable("hud.zarith.hover",
					Math.round(Math.abs(vehicle.speed()) * 3.6F),
					vehicle.gear());
		}
		if (vehicle.wheelCount() == 0) {
			return Component.translatable("hud.zarith.boat",
					Math.round(Math.abs(vehicle.speed()) * 3.6F),
					Math.round(vehicle.rpm()));
		}
		int gear = vehicle.gear();
		String shown = gear == 0 ? "N" : gear == -1 ? "R" : gear < 0 ? ("R" + -gear) : Integer.toString(gear);
		// Automatic gearboxes prefix forward gears with "D ".
		String mode = vehicle.settings.manualGearbox ? "" : "D ";
		return Component.translatable("hud.zarith.vehicle",
				Math.round(Math.abs(vehicle.speed()) * 3.6F),
				gear > 0 ? (mode + shown) : shown,
				Math.round(vehicle.rpm()));
	}
}
