CREATE TABLE drills (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    datatype TEXT,
    distance INTEGER,
    totaltime INTEGER,
    time TEXT
);

CREATE TABLE locations (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    drill_id INTEGER,
    latitude REAL,
    longitude REAL,
    altitude REAL,
    speed REAL,
    accuracy REAL,
    utctime INTEGER,
    time TEXT
);

CREATE TABLE event (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    event_type TEXT,
    title TEXT,
    detail TEXT,
    latitude REAL,
    longitude REAL,
    network TEXT,
    last_update INTEGER
);

CREATE TABLE push (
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
    publisher TEXT,
    report_time TEXT,
    is_acquired TEXT,
    last_update INTEGER
);

CREATE TABLE prefecture (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    prefecture_id INTEGER,
    area_id INTEGER,
    prefecture_name TEXT,
    area_name TEXT
);

CREATE TABLE volcano (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    volcano_id INTEGER,
    area_id INTEGER,
    volcano_name TEXT,
    area_name TEXT,
    is_selected TEXT DEFAULT 'false'
);

INSERT INTO prefecture (prefecture_id, area_id, prefecture_name, area_name) VALUES
    (0, 5, '', '近畿'),
    (27, 5, '大阪府', '近畿'),
    (28, 5, '兵庫県', '近畿'),
    (0, 7, '', '四国'),
    (36, 7, '徳島県', '四国'),
    (37, 7, '香川県', '四国'),
    (38, 7, '愛媛県', '四国'),
    (39, 7, '高知県', '四国');

INSERT INTO volcano (volcano_id, area_id, volcano_name, area_name, is_selected) VALUES
    (0, 3, '', '関東・中部', 'false'),
    (306, 3, '浅間山', '関東・中部', 'false'),
    (314, 3, '富士山', '関東・中部', 'false'),
    (0, 8, '', '九州', 'false'),
    (503, 8, '阿蘇山', '九州', 'false'),
    (506, 8, '桜島', '九州', 'false');
