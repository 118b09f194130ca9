CREATE DATABASE IF NOT EXISTS game DEFAULT CHARACTER SET utf8mb4;
USE game;

-- 帐号 (regist_login 注册的 id 从 1000000 起)
CREATE TABLE IF NOT EXISTS account (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	acc VARCHAR(64) NOT NULL DEFAULT '',
	portrait VARCHAR(255) NOT NULL DEFAULT '',
	nick VARCHAR(64) NOT NULL DEFAULT '',
	sex INT NOT NULL DEFAULT 1,
	diamo INT NOT NULL DEFAULT 0,
	mng INT NOT NULL DEFAULT 0,
	regTime INT NOT NULL DEFAULT 0,
	type INT NOT NULL DEFAULT 0,
	password VARCHAR(64) NOT NULL DEFAULT '',
	reg_time BIGINT NOT NULL DEFAULT 0,
	jiqiren INT NOT NULL DEFAULT 0,
	start INT NOT NULL DEFAULT 0,
	KEY (acc)
) AUTO_INCREMENT = 1000000;

-- 战绩: 每局结束每个玩家一行
CREATE TABLE IF NOT EXISTS room_rec_log (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	uid INT NOT NULL,
	gid INT NOT NULL DEFAULT 0,
	roomid VARCHAR(32) NOT NULL,
	time INT NOT NULL,
	rec_key VARCHAR(128) NOT NULL,
	KEY (uid, time),
	KEY (roomid)
);

-- 钻石日志 (Utility.payDiamo)
CREATE TABLE IF NOT EXISTS diamo_log (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	uid INT NOT NULL,
	type INT NOT NULL,
	game INT NOT NULL,
	pay INT NOT NULL,
	diamo INT NOT NULL,
	gid INT NOT NULL DEFAULT 0,
	pid INT NOT NULL DEFAULT 0,
	time INT NOT NULL,
	KEY (uid)
);

-- 圈子 9001 (group): 群主 900000 和成员 900001-900004 的帐号 (regist_login 用 acc clubXXXXXX 登录)
INSERT IGNORE INTO account (id, acc, nick, diamo) VALUES (900000, 'club900000', 'owner', 100), (900001, 'club900001', 'a', 0),
	(900002, 'club900002', 'b', 0), (900003, 'club900003', 'banned', 0), (900004, 'club900004', 'nohp', 0);

-- 机器人的名字和头像 (UpdatePlayRoomJob.createRobot)
CREATE TABLE IF NOT EXISTS old_account (
	id INT NOT NULL PRIMARY KEY,
	nick VARCHAR(64) NOT NULL DEFAULT '',
	portrait VARCHAR(255) NOT NULL DEFAULT ''
);
INSERT IGNORE INTO old_account SELECT seq, CONCAT('robot', seq), 'file:config/robot.png' FROM seq_1_to_100;
