/*
 * Produces an arithmetic captcha. It picks an operator and two operands within the difficulty's
 * range and computes the answer. It then draws the question centred on a 160×60 PNG and returns
 * the image Base64-encoded together with the answer as text. All state is static and shared across
 * calls, including one Random.
 */
package com.payment.platform.common.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 算术验证码生成工具类，使用 Java AWT 生成图片验证码。
 *
 * <p>支持三种难度（运算符均为加减乘，乘法操作数不超过 10）：
 * <ul>
 *   <li>easy：1-9</li>
 *   <li>medium：1-15</li>
 *   <li>hard：1-20</li>
 * </ul>
 *
 * <p>生成流程：随机运算符 → 保证结果为正数 → 渲染图片 → Base64 编码 → 返回 [base64Image, answer]。
 */
public class CaptchaUtil {

    /**
     * A single instance is shared by every call; java.util.Random may be used from several threads
     * at once.
     */
    private static final Random RAND = new Random();
    private static final int WIDTH = 160;
    private static final int HEIGHT = 60;
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 28);
    /**
     * Each array is {min, max}, and both bounds are used inclusively below.
     */
    private static final Map<String, int[]> DIFFICULTY = Map.of(
            "easy", new int[]{1, 9},
            "medium", new int[]{1, 15},
            "hard", new int[]{1, 20}
    );

    /**
     * 生成图片算术验证码。
     *
     * @param difficulty 难度（easy/medium/hard）
     * @return [0]=Base64 编码的 PNG 图片, [1]=答案字符串
     */
    public static String[] captchaArithmetic(String difficulty) {
        // An unknown or null difficulty falls back to medium (1-15). A null key is replaced before
        // the lookup, because a Map.of map throws NullPointerException for a null key.
        int[] range = DIFFICULTY.getOrDefault(difficulty == null ? "medium" : difficulty, DIFFICULTY.get("medium"));
        String[] operators = {"+", "-", "*"};
        String op = operators[RAND.nextInt(operators.length)];
        int num1, num2;

        // 保证减法结果为正数
        if ("-".equals(op)) {
            // The first operand is drawn from min+5 to max. For medium, nextInt(15-1-5+1=10)+1+5
            // gives 6..15.
            num1 = RAND.nextInt(range[1] - range[0] - 5 + 1) + range[0] + 5;
            // The second operand runs from min to num1-1, so the difference is at least 1. For
            // example, num1=6 gives num2 in 1..5.
            num2 = RAND.nextInt(num1 - range[0]) + range[0];
        } else if ("*".equals(op)) {
            // Multiplication operands are capped at 10: easy uses 1..9, medium and hard use 1..10,
            // so the largest product is 100.
            int max = Math.min(10, range[1]);
            num1 = RAND.nextInt(max - range[0] + 1) + range[0];
            num2 = RAND.nextInt(max - range[0] + 1) + range[0];
        } else {
            // Addition uses the full range, so hard can reach 20+20=40.
            num1 = RAND.nextInt(range[1] - range[0] + 1) + range[0];
            num2 = RAND.nextInt(range[1] - range[0] + 1) + range[0];
        }

        // The default branch covers "*", the only other operator.
        int answer = switch (op) {
            case "+" -> num1 + num2;
            case "-" -> num1 - num2;
            default -> num1 * num2;
        };
        // For example, "7 - 3 = ?" has the answer 4.
        String text = num1 + " " + op + " " + num2 + " = ?";

        // 渲染图片
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // 背景
        g.setColor(new Color(0xF8, 0xF9, 0xFA));
        g.fillRect(0, 0, WIDTH, HEIGHT);

        // 文字居中
        g.setFont(FONT);
        g.setColor(new Color(0x37, 0x41, 0x51));
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(text);
        int th = fm.getHeight();
        // Subtracting the text width from the image width and halving it centres the text
        // horizontally.
        int x = (WIDTH - tw) / 2;
        // drawString takes a baseline, so the ascent is added to the top of the vertically centred
        // text box.
        int y = (HEIGHT - th) / 2 + fm.getAscent();
        g.drawString(text, x, y);

        // Releases the graphics context before the image is encoded.
        g.dispose();

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ImageIO.write(image, "PNG", bos);
            // Element 0 is raw Base64 with no data-URI prefix, and element 1 is the answer in
            // decimal.
            return new String[]{Base64.getEncoder().encodeToString(bos.toByteArray()), String.valueOf(answer)};
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause.
            throw new RuntimeException("验证码生成失败", e);
        }
    }
}
