-- RDB 리포지토리 스키마 (MariaDB). 코드가 위치로 읽는 컬럼이 있으므로 컬럼 순서를 바꾸지 않는다.
CREATE TABLE oz_user (
  id INT PRIMARY KEY,
  group_id INT NOT NULL DEFAULT 0,
  name VARCHAR(100) NOT NULL UNIQUE,
  admin INT NOT NULL DEFAULT 0
);

CREATE TABLE oz_category (
  id INT PRIMARY KEY,
  p_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  full_path VARCHAR(1000) NOT NULL,
  u_id INT NOT NULL,
  lft INT NOT NULL,
  rgt INT NOT NULL
);

CREATE TABLE oz_item (
  id INT PRIMARY KEY,
  p_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  full_path VARCHAR(1000) NOT NULL,
  description VARCHAR(1000),
  update_time DATETIME(3) NOT NULL,
  u_id INT NOT NULL,
  item_type INT NOT NULL DEFAULT 0,
  org INT NOT NULL DEFAULT 1,
  is_chked_out INT NOT NULL DEFAULT 0,
  chkout_folder VARCHAR(1000),
  chkout_uid INT NOT NULL DEFAULT -1,
  version INT NOT NULL DEFAULT 0,
  chkout_cmt VARCHAR(1000)
);

CREATE TABLE oz_item_history_ex (
  id INT NOT NULL,
  version INT NOT NULL,
  u_name VARCHAR(100),
  chkin_time DATETIME(3) NOT NULL,
  chkin_folder VARCHAR(1000),
  chkin_cmt VARCHAR(1000),
  data_cmt VARCHAR(1000),
  PRIMARY KEY (id, version)
);

CREATE TABLE oz_perm_item (
  object_id INT NOT NULL,
  u_id INT NOT NULL,
  perm INT NOT NULL,
  PRIMARY KEY (object_id, u_id)
);

CREATE TABLE oz_user_history (
  log_time DATETIME(3) NOT NULL,
  action INT NOT NULL,
  target VARCHAR(1000),
  cmt VARCHAR(1000),
  u_name VARCHAR(100)
);

-- 체크아웃되지 않은 아이템의 chkout_uid
INSERT INTO oz_user (id, group_id, name, admin) VALUES (-1, 0, '', 0);
