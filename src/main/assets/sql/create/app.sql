CREATE TABLE contents (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    contents_id INTEGER,
    parent_id INTEGER,
    title TEXT,
    contents_type TEXT,
    path TEXT,
    version INTEGER DEFAULT 0,
    time INTEGER DEFAULT 0
);

CREATE TABLE information (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    push_id TEXT,
    push_type TEXT,
    message TEXT,
    category TEXT,
    headline TEXT,
    detail TEXT,
    detail_en TEXT,
    url TEXT,
    url2 TEXT,
    audio_url TEXT,
    publisher TEXT,
    report_time TEXT,
    is_acquired TEXT,
    last_update INTEGER,
    transmit_id TEXT,
    transmit_type TEXT,
    confirmation_mode TEXT,
    request_result TEXT,
    goo_distribution_group TEXT,
    is_read TEXT,
    confirmed_status TEXT
);

CREATE TABLE memos (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    memo TEXT,
    picture TEXT,
    time TEXT DEFAULT CURRENT_TIMESTAMP,
    latitude REAL,
    longitude REAL
);

CREATE TABLE presets (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    time TEXT DEFAULT CURRENT_TIMESTAMP,
    lat REAL,
    lng REAL
);

-- Rows are listed in insertion order. parent_id 0 = home tiles, -1 = opened from the drawer only.
INSERT INTO contents (contents_id, parent_id, title, contents_type, path, version) VALUES
    (20001, 0, '緊急情報', 'app', '', 1),
    (20002, 0, '職員向け情報', 'app', '', 1),
    (20003, 0, '消防団向け情報', 'app', '', 1),
    (20004, 0, '町からのお知らせ', 'app', '', 1),
    (50000, 0, '防災マップ', 'app', '', 1),
    (60000, 0, '気象情報', 'app', '', 1),
    (80100, 0, 'ヘルプ', 'list_local', '', 1),
    (10002, 0, '消防団員ログイン', 'app', '', 1),
    (10003, 0, '職員ログイン（一般）', 'app', '', 1),
    (10004, 0, '職員ログイン（管理者）', 'app', '', 1),
    (60001, 60000, '天気予報', 'web_online_js_enable', 'https://www.jma.go.jp/bosai/forecast/', 1),
    (60002, 60000, '警報・注意報', 'web_online_js_enable', 'https://www.jma.go.jp/bosai/warning/', 1),
    (70000, -1, 'アカウント設定', 'list_local', '', 1),
    (70001, 70000, 'アカウント確認', 'app', '', 1),
    (70002, 70000, 'メールアドレス変更', 'app', '', 1),
    (70003, 70000, 'パスワード変更', 'app', '', 1),
    (70004, 70000, 'アカウント解除', 'app', '', 1),
    (70005, 70000, 'パスワードを忘れた方', 'web_online_js_enable', 'http://127.0.0.1:18080/static/remind_password.html', 1),
    (80101, 80100, 'アプリの使い方', 'web_local', 'file:///android_asset/html/help/resident.html', 1),
    (80102, 80100, 'お知らせの見方', 'web_local', 'file:///android_asset/html/help/information.html', 1),
    (80200, -1, 'ヘルプ（消防団員）', 'list_local', '', 1),
    (80201, 80200, '消防団員の使い方', 'web_local', 'file:///android_asset/html/help/fire_brigade.html', 1),
    (80202, 80200, 'お知らせの見方', 'web_local', 'file:///android_asset/html/help/information.html', 1),
    (80300, -1, 'ヘルプ（職員）', 'list_local', '', 1),
    (80301, 80300, '職員の使い方', 'web_local', 'file:///android_asset/html/help/officer.html', 1),
    (80302, 80300, 'お知らせの見方', 'web_local', 'file:///android_asset/html/help/information.html', 1),
    (80400, -1, 'ヘルプ（管理者）', 'list_local', '', 1),
    (80401, 80400, '管理者の使い方', 'web_local', 'file:///android_asset/html/help/officer_master.html', 1),
    (80402, 80400, 'お知らせの見方', 'web_local', 'file:///android_asset/html/help/information.html', 1),
    (90000, -1, '利用規約', 'web_local', 'file:///android_asset/html/terms.html', 1);
